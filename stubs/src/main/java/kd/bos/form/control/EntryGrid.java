// Stand-in for the Kingdee Cosmic platform (kd.bos): the grid of an entry, keeps the selected rows, in memory, members this app calls only.
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];

    public EntryGrid(String key, IFormView view) {
        super(key, view);
    }

    public EntryData getEntryData() {
        return new EntryData(getModel().getEntryEntity(getKey()).toArray(new DynamicObject[0]));
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int... rows) {
        this.selectRows = rows.clone();
    }
}
