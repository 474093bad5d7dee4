// DataTransfer: the SMS purchase states (ShopMenu.itemStates) of each save slot, kept apart from the save in RecordStore "p21"/"p22".
import javax.microedition.rms.RecordStore;

/**
 * Copies the purchase-state bytes between ShopMenu.itemStates and record 1 of a per-slot store.
 * load reads the record into the array, write stores the array, and reset zeroes it. Slot 0 uses
 * the first store name and any other slot the second. Errors such as a missing store are
 * swallowed.
 */
public final class DataTransfer {

    public static void reset() {
        for (int i = 0; i < ShopMenu.itemStates.length; ++i) {
            ShopMenu.itemStates[i] = 0;
        }
    }

    public static void load(int slot) {
        try {
            RecordStore store = RecordStore.openRecordStore(slot == 0 ? "p21" : "p22", false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            // A shorter record fills only the first bytes, and the rest keep their current values.
            // Extra stored bytes are ignored.
            System.arraycopy(data, 0, ShopMenu.itemStates, 0, Math.min(data.length, ShopMenu.itemStates.length));
        }
        catch (Exception ex) {}
    }

    public static void write(int slot) {
        try {
            RecordStore store = RecordStore.openRecordStore(slot == 0 ? "p21" : "p22", true);
            // A fresh store has no records, so addRecord creates record 1. Later writes overwrite
            // it in place.
            if (store.getNumRecords() == 0) {
                store.addRecord(ShopMenu.itemStates, 0, ShopMenu.itemStates.length);
            }
            else {
                store.setRecord(1, ShopMenu.itemStates, 0, ShopMenu.itemStates.length);
            }
            store.closeRecordStore();
        }
        catch (Exception ex) {}
    }
}
