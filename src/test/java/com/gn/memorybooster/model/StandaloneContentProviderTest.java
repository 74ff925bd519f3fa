/*
 * Robolectric tests for the app's own content provider, driven only through the content resolver
 * and the TestSupport table URIs. They check which tables accept insert, bulk insert, update and
 * delete, by table or by row URI, and that a bulk insert is all or nothing. They also check that a
 * schema upgrade rebuilds app data but keeps the lists, and which URIs change notifications carry.
 * Each test starts from reset singletons, so the provider works on the current test's context.
 */
package com.gn.memorybooster.model;

import static com.gn.memorybooster.TestSupport.APP_INFO;
import static com.gn.memorybooster.TestSupport.APP_USAGE;
import static com.gn.memorybooster.TestSupport.AUTHORITY;
import static com.gn.memorybooster.TestSupport.HIBERNATE_LIST;
import static com.gn.memorybooster.TestSupport.WHITE_LIST;
import static com.gn.memorybooster.TestSupport.context;
import static com.gn.memorybooster.TestSupport.count;
import static com.gn.memorybooster.TestSupport.insert;
import static com.gn.memorybooster.TestSupport.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.gn.clean.codebase.database.AppDataHelper;
import com.gn.memorybooster.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StandaloneContentProviderTest {

    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        // Also waits for the start-up sync, so it cannot write while a test counts rows.
        TestSupport.resetSingletons();
        resolver = context().getContentResolver();
    }

    /**
     * A minimal row holding only the package column, which is enough for every table here.
     */
    private static ContentValues row(String packageName) {
        ContentValues values = new ContentValues();
        values.put("package", packageName);
        return values;
    }

    /**
     * Only IllegalArgumentException counts as a refusal; any other exception escapes and fails the
     * test.
     */
    private static void assertRefused(Runnable call) {
        try {
            call.run();
            fail("accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void everyTableTakesRowsAndAnswersQueries() {
        for (Uri table : Arrays.asList(APP_INFO, APP_USAGE, WHITE_LIST, HIBERNATE_LIST)) {
            Uri row = insert(table, "package", "com.example.one");
            // An inserted row's URI is the table URI with the new row id appended.
            assertEquals(table + "/" + row.getLastPathSegment(), row.toString());
            assertEquals(1, count(table, "package=?", "com.example.one"));
        }
        // bulkInsert answers the number of rows stored, two here.
        assertEquals(2, resolver.bulkInsert(APP_INFO, new ContentValues[]{row("a"), row("b")}));
        assertEquals(2, resolver.bulkInsert(APP_USAGE, new ContentValues[]{row("a"), row("b")}));
        assertEquals(2, resolver.bulkInsert(HIBERNATE_LIST, new ContentValues[]{row("a"), row("b")}));
        // Three rows: one from the loop above plus the two bulk-inserted ones.
        assertEquals(3, count(HIBERNATE_LIST, null));
    }

    @Test
    public void bulkInsertIsAllOrNothing() {
        try {
            // The second row has no package column, so the insert fails with SQLException.
            resolver.bulkInsert(APP_INFO, new ContentValues[]{row("a"), new ContentValues()});
            fail("row without package accepted");
        } catch (SQLException expected) {
        }
        // Zero rows left means the valid first row was rolled back along with the failed one.
        assertEquals(0, count(APP_INFO, null));
    }

    @Test
    public void updateAndDeleteByTableOrRow() throws Exception {
        Uri alpha = insert(APP_USAGE, "package", "alpha", "memory", "5");
        insert(APP_USAGE, "package", "beta", "memory", "6");

        ContentValues zero = new ContentValues();
        zero.put("memory", 0);
        // A row URI with a selection that does not hold changes nothing.
        assertEquals(0, resolver.update(alpha, zero, "package=?", new String[]{"beta"}));
        // A row URI combined with a selection must satisfy both, so only the matching selection
        // updates alpha.
        assertEquals(1, resolver.update(alpha, zero, "package=?", new String[]{"alpha"}));
        // The delta of 0 means the stored number must match exactly.
        assertEquals(0, number(APP_USAGE, "memory", "alpha"), 0);
        assertEquals(6, number(APP_USAGE, "memory", "beta"), 0);

        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        batch.add(ContentProviderOperation.newUpdate(APP_USAGE).withValue("memory", 9).withSelection("package=?", new String[]{"beta"}).build());
        batch.add(ContentProviderOperation.newDelete(alpha).build());
        // Results come back in batch order, so index 0 is the update, which changed one row.
        assertEquals(1, (int) resolver.applyBatch(APP_USAGE.getAuthority(), batch)[0].count);
        assertEquals(9, number(APP_USAGE, "memory", "beta"), 0);
        assertEquals(0, count(APP_USAGE, "package=?", "alpha"));

        Uri white = insert(WHITE_LIST, "package", "gamma");
        assertEquals(1, resolver.delete(white, null, null));
        insert(HIBERNATE_LIST, "package", "delta");
        assertEquals(1, resolver.delete(HIBERNATE_LIST, "package=?", new String[]{"delta"}));
    }

    @Test
    public void anUpgradeRebuildsTheAppTablesAndKeepsTheLists() {
        insert(APP_INFO, "package", "alpha");
        insert(WHITE_LIST, "package", "beta");
        insert(HIBERNATE_LIST, "package", "gamma");
        // Opens the provider's database file directly and stamps it as version 2, so the next
        // helper open sees an older schema.
        SQLiteDatabase old = SQLiteDatabase.openDatabase(context().getDatabasePath("app_data.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        old.setVersion(2);
        old.close();

        // Opening through AppDataHelper upgrades the database from version 2 to 3.
        SQLiteDatabase db = new AppDataHelper(context()).getWritableDatabase();
        assertEquals(3, db.getVersion());
        // The upgrade empties app_info, while the white and hibernate lists keep one row each.
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "app_info"));
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "white_list"));
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "hibernate_list"));
        db.close();
    }

    @Test
    public void whatTheProviderDoesNotServeIsRefused() {
        final Uri unknown = Uri.parse(AUTHORITY + "unknown");
        final Uri whiteRow = insert(WHITE_LIST, "package", "a");
        assertRefused(() -> resolver.query(unknown, null, null, null, null));
        // The white list answers queries by table only; a single-row URI is refused.
        assertRefused(() -> resolver.query(whiteRow, null, null, null, null));
        assertRefused(() -> resolver.insert(unknown, row("a")));
        assertRefused(() -> resolver.insert(whiteRow, row("a")));
        // Bulk insert and update by table are refused on the white list, though hibernate_list
        // accepts bulk insert above.
        assertRefused(() -> resolver.bulkInsert(WHITE_LIST, new ContentValues[]{row("a")}));
        assertRefused(() -> resolver.update(WHITE_LIST, row("b"), null, null));
        assertRefused(() -> resolver.delete(unknown, null, null));
    }

    @Test
    public void observersAreToldOfChanges() {
        final List<Uri> changes = new ArrayList<>();
        // Descendants are included, so row URIs under app_info are reported too.
        resolver.registerContentObserver(APP_INFO, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changes.add(uri);
            }
        });
        Uri row = insert(APP_INFO, "package", "a");
        resolver.bulkInsert(APP_INFO, new ContentValues[]{row("b")});
        resolver.update(row, row("c"), null, null);
        // A delete whose selection matches nothing still notifies.
        resolver.delete(APP_INFO, "package=?", new String[]{"nothing"});
        // Insert and row update report the row URI, while bulk insert and delete by table report
        // the table URI, in call order.
        assertEquals(Arrays.asList(row, APP_INFO, row, APP_INFO), changes);
        // Confirms the row update really stored c as the package.
        assertTrue(count(APP_INFO, "package=?", "c") == 1);
    }
}
