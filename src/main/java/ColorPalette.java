/**
 * Static lookup tables: a replaceable colour palette with its length cached at class load, two
 * fixed integer tables, and an index lookup that reads whichever palette array is current.
 */
public final class ColorPalette {
    public static int[] colorPalette = new int[] {12435629, 15593685, 0, 9281688, 16777215, 8421504, 16711680, 12435628, 15725527, 15659734, 12178334, 32896, 16711808, 160, 8573387, 255, 5413303, 5342359, 9281944, 9287085, 5670806, 8098675, 33023, 3355392, 14865833, 8421376, 9281716, 8421568, 12500650, 2557957, 870741, 9282989, 12112798, 5855577, 5152142, 5152138, 12202809, 5068896, 11813408, 43402, 15659735, 393215, 5407896, 5347766, 3684151, 9286829, 6684723, 52479, 65280, 15517565, 10066278, 5483411, 5614229, 15244099, 8638626, 16750899, 10066329, 8404992, 16777164, 16774083, 10669212, 11185564, 13426395};
    public static final int[] preloadAnimationIds = new int[] {42031, 46424, 51475};
    public static final int[] entrySizes = new int[] {29, 24, 27, 27, 29, 42, 30, 34, 28, 30, 29, 25, 32, 32, 24, 27, 25, 24, 29, 23, 28};
    /**
     * Set once when the class initialises, to 63 for the array as declared; assigning a new array
     * to colorPalette leaves this count unchanged.
     */
    public static int paletteSize = colorPalette.length;

    /** The RGB colour at an index of the palette. */
    public static int fromIndex(short index) {
        // Any negative index, or one at or past the array's length (0 to 62 are valid for the 63
        // declared entries), throws ArrayIndexOutOfBoundsException.
        return colorPalette[index];
    }
}
