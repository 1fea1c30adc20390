package com.torvaren.updatingfire.database;

import com.torvaren.updatingfire.UpdatingException;
import com.torvaren.updatingfire.database.model.Table;

import java.io.Serializable;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * It executes corrections on the database.
 */
public class Correction implements Serializable {
    /**
     * List of execution statements.
     */
    private final List<String> actions = new ArrayList<String>();
    /**
     * Correction was created for the table which was updated on this date.
     */
    private final Date updated;

    /**
     * Constructor.
     * @param string   Execution statement
     * @param aUpdated Updated date
     */
    public Correction(final String string, final Date aUpdated) {
        actions.add(string);
        updated = aUpdated;
    }

    /**
     * It executes corrections in the database.
     * @param con          Execute corrections in this connection
     * @param start        Updated start date
     * @throws UpdatingException I case if something not happen
     */
    public void execute(final Connection con, final Date start) throws UpdatingException {
        if (start == null || updated.after(start)) {
            Table.execute(con, actions);
        }
    }

    /**
     * @return Updated date
     */
    public Date getUpdated() {
        return updated;
    }
}
