package com.fenneria.gold2star.model;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

/**
 * One choice of a MultiSelectionSpinner: the name shown and whether it is checked.
 */
@Builder
@Getter
@Setter
public class Item {
    private String name;
    private boolean value;
}
