package com.evtevia.epri.iscp;

import java.net.InetAddress;

/**
 * One forwarding rule: connections to mAddr1:mPort1 are redirected to local mPort2.
 */
class AclItem
{
    AclItem()
    {
    }

    InetAddress mAddr1;/*ip address*/
    int mPort1;/*port*/

    InetAddress mAddr2;/*ip address*/
    int mPort2;/*port*/
}
