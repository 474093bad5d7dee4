// Options: the mode read from /config.hy (ShopMenu.loadConfig); its instance also serves as a class for resource lookup.
public final class Options {
    private static Options instance;
    /**
     * Only setMode writes it; any int is kept as given.
     */
    public static int mode;

    private Options() {
    }

    public static Options getInstance() {
        if (instance == null) {
            instance = new Options();
        }
        return instance;
    }

    public static void setMode(int m) {
        mode = m;
    }
}
