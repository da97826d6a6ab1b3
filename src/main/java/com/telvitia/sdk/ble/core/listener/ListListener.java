/*
 * Callback interface receiving an ArrayList of BgReference entries in one call.
 */
package com.telvitia.sdk.ble.core.listener;

import com.vellanor.ble.sdk.core.entity.BgReference;
import java.util.ArrayList;

public interface ListListener {
    void onList(ArrayList<BgReference> references);
}
