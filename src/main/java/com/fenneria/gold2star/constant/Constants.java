/*
 * Shared UI strings: the app title, setting labels that carry their allowed range in the text, two
 * intent keys and user-facing status messages.
 */
package com.fenneria.gold2star.constant;

public class Constants {

    public static String APPNAME = "LDR Config Tool";
    public static String BLENAME = "BLE TX delay=(1 <–> 254)";
    public static String BLETX = "BLE TX delay=(1 <–> 254)";

    public static String SETOWNER = "Set owner";
    public static String TOMANY = "To many bracelets";


    public static String SETMOVEMENTIMEOUT = "MOVEMENT TIMEOUT=(30 <–> 180)";
    public static String SETOUTPUTTIME = "Output time=(0 <–> 10)";


    public  static  String INTENT_LIST_BRACELETS = "list_of_bracelets";
    public  static  String INTENT_NUM_BRACELETS = "num_of_bracelets";


    public static String CONNECTBRACELET = "Connect Bracelet to send commands";
    public static String CONNECTLDR = "Connect LDR to send commands";
    public static String NOBRACELETFOUND = "No bracelet found";
    public static String BRACELETCONNECTED = "Bracelet connected";
    /**
     * Ends in a colon and space so a reason can be appended after it.
     */
    public static String ADVERTISEFAILED = "Advertising failed: ";
}
