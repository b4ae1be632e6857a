package app.resources;

/**
 * Two fixed tables of integer ids, exposed as public static arrays.
 */
public final class ResourceIds {
    // drawable resource ids
    public static final int[] iconIds = {2130837504, 2130837505, 2130837506, 2130837507, 2130837508, 2130837509, 2130837512,
            2130837513, 2130837515, 2130837516};
    public static final int[] extraIconIds = {2130837510, 2130837511, 2130837514};
}
