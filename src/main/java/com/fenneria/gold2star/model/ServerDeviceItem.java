package com.fenneria.gold2star.model;

import lombok.Getter;
import lombok.Setter;

/**
 * A bracelet stored in the server device table: its row id, its uuid (the bracelet's address) and
 * its owner's name.
 */
@Getter
@Setter
public class ServerDeviceItem {
    private int dbId;
    private String uuid;
    private String ownerName;
}
