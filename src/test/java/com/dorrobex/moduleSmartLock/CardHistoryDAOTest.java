/*
 * Runs CardHistoryDAO against Robolectric's SQLite through a full insert, read, update, delete and
 * count cycle, and checks which missing fields make insert store nothing; after each test the
 * shared connection is closed so the next test reopens it.
 */
package com.dorrobex.moduleSmartLock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CardHistoryDAOTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void closeDatabase() {
        // getDatabase reopens the connection if a test has already closed it, so this close always
        // has an open connection to close.
        SqlDbHelper.getDatabase(activity).close();
    }

    @Test
    public void keepsSwipeRecordsInSqlite() {
        CardHistoryDAO dao = new CardHistoryDAO(activity);
        // The card id keeps its leading spaces, as get() returns it unchanged below.
        dao.insert("88:1B:99:00:00:01", "u1", "   1234567", "2026-12-16", "10:00:00");
        List<CardItem> all = dao.getAll();
        assertEquals(1, all.size());
        long id = all.get(0).getId();
        assertEquals("   1234567", dao.get(id).getCardId());
        assertTrue(dao.update(id, "88:1B:99:00:00:01", "u2", "7", "2026-12-17", "11:00:00"));
        assertEquals("u2", dao.get(id).getUserId());
        assertEquals("2026-12-17", dao.get(id).getDate());
        // With the one updated row already there, a count of 3 means sample adds two rows.
        dao.sample();
        assertEquals(3, dao.getCount());
        assertTrue(dao.delete(id));
        // Deleting an id that is already gone answers false instead of throwing.
        assertFalse(dao.delete(id));
        assertNull(dao.get(id));
        assertTrue(dao.delete_all());
        assertEquals(0, dao.getCount());
        // delete_all on an empty table answers false.
        assertFalse(dao.delete_all());
    }

    @Test
    public void refusesNullIdsAndReopensAfterClose() {
        CardHistoryDAO dao = new CardHistoryDAO(activity);
        // A null MAC or a null card id stores nothing, while null date and time are still stored.
        dao.insert(null, "u1", "1", "2026-12-16", "10:00:00");
        dao.insert("88:1B:99:00:00:01", "u1", null, null, null);
        assertEquals(0, dao.getCount());
        dao.insert("88:1B:99:00:00:01", "u1", "1", null, null);
        // The row survives closing, and a new DAO reopens the connection to count it.
        dao.close();
        assertEquals(1, new CardHistoryDAO(activity).getCount());
    }
}
