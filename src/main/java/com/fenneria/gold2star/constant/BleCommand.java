/*
 * Integer codes for BLE commands: 1001 is the client owner request, 2001 to 2006 are server
 * bracelet and language operations, and 0 means unknown.
 */
package com.fenneria.gold2star.constant;

public class BleCommand {

    public static int UNKNOWN = 0;

    //client
    public static int CLIENT_GET_OWNER = 1001;

    //server

    public static int SERVER_ADD_BRACELET = 2001;
    public static int SERVER_GET_LIST_BRACELETS = 2002;
    public static int SERVER_DELETE_LIST_BRACELETS = 2003;
    public static int SERVER_DEL_BRACELET = 2004;
    public static int SERVER_GET_NUM_BRACELETS = 2005;
    public static int SERVER_GET_LANGUAGE = 2006;

}
