/*
 * Stand-in ISCP gateway (the real one is a server that can't be had). Run as
 * `java stubs/IscpGateway.java PORT [LINE...]`: listens on 127.0.0.1:PORT, prints the line each
 * client sends, sends that client the given lines (rules "acl <addr1> <port1> <addr2> <port2>" or
 * log text) and keeps the connection until the client closes it.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class IscpGateway {
    public static void main(String[] args) throws Exception {
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50,
                InetAddress.getByName("127.0.0.1"))) {
            System.out.println("gateway listening on 127.0.0.1:" + server.getLocalPort());
            while (true) {
                Socket client = server.accept();
                new Thread(() -> serve(client, args)).start();
            }
        }
    }

    private static void serve(Socket client, String[] args) {
        try (client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
            System.out.println("client: " + in.readLine());
            PrintWriter out = new PrintWriter(client.getOutputStream(), true);
            for (int i = 1; i < args.length; i++) {
                out.println(args[i]);
            }
            while (in.readLine() != null) {
                // keep the connection until the client closes it
            }
            System.out.println("client closed");
        } catch (Exception e) {
            System.out.println("client error: " + e);
        }
    }
}
