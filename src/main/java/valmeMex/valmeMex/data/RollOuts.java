package valmeMex.valmeMex.data;

import java.util.EnumMap;
import java.util.Map;

/**
 * Feature flags of the current app, as the page reports them (MainActivity.getRollOuts).
 */
public class RollOuts {

    /**
     * The flags the app asks the page about.
     */
    public enum RollOutName {
    }

    /**
     * A flag that was never set has no entry here.
     */
    private final Map<RollOutName, Boolean> rollOuts = new EnumMap<>(RollOutName.class);

    /**
     * Setting a flag again overwrites its value; a null name throws NullPointerException.
     */
    public void setRollOut(RollOutName rollOut, boolean value) {
        rollOuts.put(rollOut, value);
    }
}
