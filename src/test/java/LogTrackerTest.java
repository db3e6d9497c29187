/*
 * Tests drive LogTracker through its constructors, through main, and through menu commands sent to
 * actionPerformed, then check the counts in its URLCounter tables. user.home points at a temporary
 * folder, so log files and LogTracker.props live there. Log lines are built in combined log format
 * and written to files or byte streams, and the tests poll with waitFor until the reader threads
 * have counted them. Modal option dialogs are answered by a daemon thread from answer, so a
 * blocking actionPerformed call can run on the test thread. Buttons, text areas and lists are
 * found by walking container trees by type, and clicks are dispatched as synthetic events.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import javax.swing.text.JTextComponent;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** One test for each job of the program, through LogTracker as main and the menus join it. */
public class LogTrackerTest {
    /**
     * Boxed as Integer so that answer can tell an option choice from a String that stands for
     * typed input.
     */
    static final Integer OK = JOptionPane.OK_OPTION, YES = JOptionPane.YES_OPTION;
    /**
     * Set once per class; every test log and the saved settings file are resolved against it.
     */
    static Path home;

    @BeforeClass
    public static void pointHomeAtTemporaryFolder() throws IOException {
        // user.home is changed before any tracker exists, because the tests expect
        // LogTracker.props to be written and read inside this folder.
        home = Files.createTempDirectory("logtracker");
        System.setProperty("user.home", home.toString());
    }

    @Before
    public void noSavedSettings() throws IOException {
        // Each test starts with no saved settings, so files saved by the quit test cannot leak
        // into a tracker that startMain starts from saved settings.
        Files.deleteIfExists(home.resolve("LogTracker.props"));
    }

    // ---- jobs 1 to 3: reading and counting lines ----

    @Test
    public void watchesEveryFileGivenAsArgument() throws Exception {
        // Twelve copies of aLine follow one old line. The tail read at start is expected to hold
        // exactly TAIL_AMOUNT / aLine.length() whole copies, so the old line at the head is never
        // counted.
        String aLine = line("GET /a", 200, "http://a.example/");
        Path a = log("a.log", line("GET /old", 200, "http://old.example/") + aLine.repeat(12));
        String partial = line("GET /b", 200, "http://partial.example/");
        // b ends with the first 40 characters of a line and no newline, so that line must not
        // count until the rest arrives.
        Path b = log("b.log", line("GET /b", 200, "http://b.example/") + partial.substring(0, 40));
        URLCounter refs = startMain(a.toString(), b.toString()).getRefererCounter();
        waitFor("b's line and every whole line of a's tail", () -> count(refs, "http://b.example/") == 1
                && count(refs, "http://a.example/") == LogTracker.TAIL_AMOUNT / aLine.length());
        assertEquals(0, count(refs, "http://old.example/"));

        // Appending the missing characters completes the partial line, and both it and the later
        // line must then be counted while the file is watched.
        Files.writeString(b, partial.substring(40) + line("GET /b", 200, "http://later.example/"), StandardOpenOption.APPEND);
        waitFor("lines appended later, the partial one completed", () -> count(refs, "http://partial.example/") == 1
                && count(refs, "http://later.example/") == 1);
    }

    @Test
    public void countsStandardInput() throws Exception {
        // The stream constructor reads lines from the given input much as from standard input,
        // without start or files.
        LogTracker tracker = new LogTracker(input(line("GET /x", 200, "http://r.example/"), line("GET /y", 200, "http://r.example/")), new Properties());
        waitFor("both lines", () -> count(tracker.getRefererCounter(), "http://r.example/") == 2);
        // The site counter holds request paths rather than referers, so /y is found there.
        assertTrue(tracker.siteURLCounter.search("/y") != -1);
    }

    @Test
    public void filtersRefererLines() throws Exception {
        Properties props = new Properties();
        props.setProperty("statusRegularExpression", "2..");
        // Among these inputs are a referer of "-", a 404 status that the "2.." setting rejects, a
        // POST, a line that is not a log line, and a referer carrying a PHPSESSID parameter.
        LogTracker tracker = new LogTracker(input(line("GET /s", 200, "http://siteone.example/a"), line("GET /d", 200, "-"),
                line("GET /missing", 404, "http://failed.example/"), line("GET /p", 200, "http://c.example/p?q=1&PHPSESSID=abc&r=2"),
                line("POST /form", 200, "http://post.example/"), "not a log line\n", line("GET /z", 200, "http://last.example/")), props);
        URLCounter refs = tracker.getRefererCounter();
        waitFor("the last line", () -> count(refs, "http://last.example/") == 1);
        // Only the c, post and last referers are expected as rows, three in all, and the siteone
        // referer is not among them.
        assertEquals(3, refs.getRowCount());
        // The PHPSESSID pair is cut out together with the ampersands around it, so
        // "?q=1&PHPSESSID=abc&r=2" is counted as "?q=1r=2".
        assertEquals(1, count(refs, "http://c.example/p?q=1r=2"));
        assertEquals(1, count(refs, "http://post.example/"));
        // The status filter touches referers only, so the 404 path still reaches the site counter,
        // while the POST path is left out of it.
        assertTrue(tracker.siteURLCounter.search("/missing") != -1);
        assertEquals(-1, tracker.siteURLCounter.search("/form"));
    }

    @Test
    public void everyUpdateTellsTheTable() {
        URLCounter refs = new LogTracker(new Properties()).getRefererCounter();
        refs.update("http://r.example/");
        // The listener is added after the first update, so the array counts events from the second
        // update alone, and exactly one is expected.
        int[] events = {0};
        refs.addTableModelListener(e -> events[0]++);
        refs.update("http://r.example/");
        assertEquals(1, events[0]);
    }

    // ---- jobs 4 to 12: the menus ----

    @Test
    public void watchFilesDialogAddsAndRemoves() throws Exception {
        // The first line lies outside the tail, so the test counts it only if "Parse entire file"
        // makes the whole file be read.
        Path whole = log("whole.log", line("GET /", 200, "http://first.example/") + line("GET /", 200, "http://pad.example/").repeat(12));
        Path quiet = log("quiet.log");
        LogTracker tracker = new LogTracker(props("file.0", quiet.toString()));
        tracker.start();
        JDialog dialog = (JDialog) tracker.watchFiles;
        all(dialog, JTextField.class).get(0).setText(whole.toString());
        click(dialog, "Parse entire file");
        click(dialog, "Add");
        waitFor("the whole file", () -> count(tracker.getRefererCounter(), "http://first.example/") == 1);

        // The first Remove, made with nothing selected, shows a message answered with OK. The
        // second, after index 1 (the file just added) is selected, asks for a confirmation
        // answered with YES.
        List<String> titles = answer(OK, YES);
        click(dialog, "Remove");
        all(dialog, JList.class).get(0).setSelectedIndex(1);
        click(dialog, "Remove");
        assertEquals(List.of("No file is selected", "Really remove this file?"), titles);
        assertEquals(List.of(quiet.toString()), names(tracker));
        // The sleep lets any reading pass in progress finish; the tracker thread must then go back
        // to its timed wait between passes.
        Thread.sleep(600);
        waitFor("the reader to sleep between passes again", () -> tracker.getState() == Thread.State.TIMED_WAITING);
    }

    @Test
    public void optionsApplyAtOnceAndSave() throws Exception {
        Path log = log("options.log");
        LogTracker tracker = new LogTracker(props("file.0", log.toString()));
        tracker.start();
        Container dialog = (Container) tracker.logOptions;
        // By the keys saved later, the three areas are the skip pattern, the delete pattern and
        // the status pattern, in that order.
        List<JTextArea> areas = all(dialog, JTextArea.class);
        areas.get(0).setText("skip\\.example");
        areas.get(1).setText("\\?.*");
        // "(" is not a valid regex, so OK must show the error dialog and keep the dialog open for
        // a second try.
        areas.get(2).setText("(");
        List<String> titles = answer(OK);
        click(dialog, "OK");
        assertEquals(List.of("Invalid Regular Expression"), titles);
        areas.get(2).setText("2..");
        click(dialog, "OK");
        assertEquals("2..", saved().getProperty("statusRegularExpression"));
        assertEquals("skip\\.example", saved().getProperty("skipRefs"));

        // Written after options are applied: the skip pattern drops the first line, the "2.."
        // status pattern drops the 500 line, and the "\?.*" pattern strips the query from the last
        // line, which leaves one row.
        Files.writeString(log, line("GET /", 200, "http://skip.example/") + line("GET /", 500, "http://failed.example/")
                + line("GET /", 200, "http://kept.example/?id=1"));
        URLCounter refs = tracker.getRefererCounter();
        waitFor("the kept line", () -> count(refs, "http://kept.example/") == 1);
        assertEquals(1, refs.getRowCount());

        // Cancel must restore the text areas from the settings already applied, throwing away the
        // edit.
        areas.get(0).setText("changed");
        click(dialog, "Cancel");
        assertEquals("skip\\.example", areas.get(0).getText());
    }

    @Test
    public void aboutShowsItsPageAndIcon() throws Exception {
        LogTracker tracker = new LogTracker(new Properties());
        // The event source is a bare Object, so menu dispatch can rely only on the action command
        // string.
        tracker.actionPerformed(command("About..."));
        assertTrue(tracker.about.isShowing());
        assertNotNull(tracker.about.getIconImage());
        JEditorPane page = all(tracker.about, JEditorPane.class).get(0);
        // The page loads asynchronously, so its text is polled for rather than read at once.
        waitFor("the about page", () -> page.getText().contains("LogTracker 1.1.2"));
    }

    @Test
    public void showsSiteURLWindow() {
        LogTracker tracker = new LogTracker(new Properties());
        tracker.actionPerformed(command("Show Site URL Window..."));
        assertTrue(tracker.siteFrame.isShowing());
        assertEquals("Site URL Monitor", tracker.siteFrame.getTitle());
        // The site window's counter is expected to have both decay and auto-sort switched on.
        assertTrue(tracker.siteURLCounter.getDecay() && tracker.siteURLCounter.getResort());
    }

    @Test
    public void helpShowsTheHelpPages() throws Exception {
        new LogTracker(new Properties()).actionPerformed(command("Help..."));
        // The help viewer is found among all frames by its title, since the tracker keeps no field
        // for it.
        for (Frame frame : Frame.getFrames())
            if (frame.isShowing() && "Help".equals(frame.getTitle())) {
                JEditorPane page = all(frame, JEditorPane.class).get(0);
                waitFor("the help page", () -> page.getText().contains("Decay options"));
                return;
            }
        fail("no help viewer");
    }

    @Test
    public void quitSavesExactlyTheWatchedFilesAndExits() throws Exception {
        Properties props = new Properties();
        for (int i = 0; i < 3; i++)
            props.setProperty("file." + i, log("quit" + i + ".log").toString());
        LogTracker tracker = new LogTracker(props);
        // With fileQueue entry 1 removed before Quit, exactly two files should be saved.
        tracker.removeWatchedFile(tracker.fileQueue.get(1));
        int[] status = {-1};
        // This manager turns System.exit into an exception that records the status, so the JVM
        // survives. The empty checkPermission allows everything else, and the finally block
        // removes the manager again.
        System.setSecurityManager(new SecurityManager() {
                public void checkPermission(Permission p) { }
                public void checkExit(int code) { status[0] = code; throw new SecurityException("exit"); }
            });
        try {
            tracker.actionPerformed(command("Quit"));
        } finally {
            System.setSecurityManager(null);
        }
        assertEquals(0, status[0]);
        assertEquals(null, saved().getProperty("file.2"));
        // A tracker started with "-" reads the saved settings back, and its watched files must
        // match the first two given, in order.
        assertEquals(List.of(props.getProperty("file.0"), props.getProperty("file.1")), names(startMain("-")));
    }

    @Test
    public void removeBySite() {
        LogTracker tracker = trackerWith("http://google.example/a", "http://google.example/b", "http://other.example/");
        // Five answers serve three commands. The first takes "(" and then OK for the regex error.
        // The second takes "google" and then YES for the confirm. The third cancels the input.
        // titles[1] and titles[3] are the error and the confirm.
        List<String> titles = answer("(", OK, "google", YES, JOptionPane.CANCEL_OPTION);
        tracker.actionPerformed(command("By Site..."));
        tracker.actionPerformed(command("By Site..."));
        tracker.actionPerformed(command("By Site..."));
        assertEquals("Invalid Regular Expression", titles.get(1));
        assertEquals("Remove 2 URLs?", titles.get(3));
        assertEquals(1, tracker.getRefererCounter().getRowCount());
    }

    @Test
    public void removeByCount() {
        LogTracker tracker = trackerWith("http://once.example/", "http://twice.example/", "http://twice.example/");
        // After "x" and the integer error, the same command asks again, so a single
        // actionPerformed uses all four answers; entering 1 removes only the entry counted once.
        List<String> titles = answer("x", OK, "1", YES);
        tracker.actionPerformed(command("By Count..."));
        assertEquals("Please enter an integer", titles.get(1));
        assertEquals("Remove 1 URLs?", titles.get(3));
        assertEquals(-1, tracker.getRefererCounter().search("http://once.example/"));
        assertEquals(1, tracker.getRefererCounter().getRowCount());
    }

    @Test
    public void removeAll() throws Exception {
        LogTracker tracker = trackerWith("http://a.example/", "http://b.example/");
        URLCounter refs = tracker.getRefererCounter();
        answer(YES);
        // The All command runs on its own thread because it blocks on the confirm dialog, which
        // answer closes.
        Thread removing = new Thread(() -> tracker.actionPerformed(command("All")));
        Field decayPassLock = URLCounter.class.getDeclaredField("m_sortLock");
        decayPassLock.setAccessible(true);
        // The counter's private m_sortLock is held through reflection, and removal must wait for
        // it, so after a one-second join both rows are still there. Once the lock is released, the
        // join completes and the table is empty.
        synchronized (decayPassLock.get(refs)) {
            removing.start();
            removing.join(1000);
            assertEquals("removed during a decay pass", 2, refs.getRowCount());
        }
        removing.join();
        assertEquals(0, refs.getRowCount());
    }

    // ---- jobs 13 to 16: the tables ----

    @Test
    public void popupInEitherWindow() throws Exception {
        LogTracker tracker = new LogTracker(new Properties());
        tracker.actionPerformed(command("Show Site URL Window..."));
        checkPopup(tracker.siteURLCounter, tracker.sitePopupMenu);
        checkPopup(tracker.refererCounter, tracker.refererPopupMenu);
    }

    /**
     * The check toggles Decay and Auto-sort once each and expects both flags flipped. A second
     * Decay click then puts decay back as it was, while auto-sort stays flipped.
     */
    void checkPopup(URLCounter counter, JPopupMenu menu) throws Exception {
        boolean decay = counter.getDecay(), resort = counter.getResort();
        click(menu, "Decay");
        click(menu, "Auto-sort");
        assertEquals(!decay, counter.getDecay());
        assertEquals(!resort, counter.getResort());
        click(menu, "Decay");
        for (String url : new String[] {"/a", "/b", "/c"})
            counter.update(url);
        JSortTable table = counter.getJSortTable();
        Rectangle row = table.getCellRect(1, 0, true);
        // A right-button press with the popup-trigger flag set, dispatched on the event thread and
        // waited for, must open the menu over row 1.
        SwingUtilities.invokeAndWait(() -> table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0,
                InputEvent.BUTTON3_DOWN_MASK, row.x + 5, row.y + 5, 1, true, MouseEvent.BUTTON3)));
        assertTrue(menu.isVisible());
        // "Remove Entry" acts on the row under the pointer, which the test expects to be /b,
        // leaving two rows.
        click(menu, "Remove Entry");
        menu.setVisible(false);
        assertEquals(-1, counter.search("/b"));
        assertEquals(2, counter.getRowCount());
    }

    @Test
    public void decayOptionsDialog() throws Exception {
        LogTracker tracker = new LogTracker(new Properties());
        URLCounter refs = tracker.getRefererCounter();
        // The menu item opens a modal dialog, so it is clicked later on the event thread, and the
        // test waits until the dialog shows.
        SwingUtilities.invokeLater(() -> click(tracker.refererPopupMenu, "Decay options..."));
        JDialog dialog = (JDialog) refs.options;
        waitFor("the dialog", dialog::isShowing);
        List<JTextComponent> fields = all(dialog, JTextComponent.class);
        // Fields 0, 1 and 2 are the decay time, a number checked with "Not a number!", and the
        // decay equation, whose default is "10*decayCount".
        assertEquals("10*decayCount", fields.get(2).getText());
        // The edit and OK run on the event thread, because the dialog is modal there and OK closes
        // it.
        SwingUtilities.invokeLater(() -> {
                fields.get(0).setText("500");
                click(dialog, "OK");
            });
        waitFor("OK with the default equation", () -> !dialog.isShowing());
        assertEquals(500, refs.getDecayTime());
        assertEquals("10*decayCount", saved().getProperty("decayEquation"));

        // On the test thread each bad OK shows an error dialog, which answer closes. "x" fails the
        // number check, and "decayCount +" fails the equation check.
        List<String> titles = answer(OK, OK);
        fields.get(1).setText("x");
        click(dialog, "OK");
        fields.get(1).setText("5");
        fields.get(2).setText("decayCount +");
        click(dialog, "OK");
        assertEquals(List.of("Not a number!", "Bad Equation!"), titles);
        // Cancel must reset the equation field to the value last applied.
        click(dialog, "Cancel");
        assertEquals("10*decayCount", fields.get(2).getText());
    }

    @Test
    public void headerClickSortsAndAutoSortKeepsTheOrder() throws Exception {
        // Counts are a=1, b=3 and c=2. Clicking column 0 sorts by name ascending, and a second
        // click reverses it. A new column starts ascending again, and for the count column that
        // lists the highest count first: b, c, a.
        LogTracker tracker = trackerWith("a", "b", "b", "b", "c", "c");
        JSortTable table = tracker.getRefererCounter().getJSortTable();
        clickHeader(table, 0);
        assertEquals("[a, b, c]", rows(table));
        clickHeader(table, 0);
        assertEquals("[c, b, a]", rows(table));
        clickHeader(table, 1);
        assertEquals("[b, c, a]", rows(table));
        // Once auto-sort is on, three more updates give a a count of 4, and the table must re-sort
        // by itself to a, b, c.
        click(tracker.refererPopupMenu, "Auto-sort");
        for (int i = 0; i < 3; i++)
            tracker.getRefererCounter().update("a");
        assertEquals("[a, b, c]", rows(table));
    }

    @Test
    public void decayDropsCountsAndRemovesNegativeOnes() throws Exception {
        // Decay every 100 ms with a constant equation of 4 and a touch value of 10: each update
        // adds 10, and each pass takes 4 away.
        Properties props = props("DECAY_TIME", "100");
        props.setProperty("TOUCH_VALUE", "10");
        props.setProperty("decayEquation", "4");
        URLCounter site = new LogTracker(props).siteURLCounter;
        site.update("/a");
        SimpleLogEntry entry = (SimpleLogEntry) site.urls.get(site.search("/a"));
        int first = entry.getCount();
        site.update("/a");
        assertEquals(first + 10, entry.getCount());
        List<Integer> seen = new ArrayList<Integer>();
        // Counts are sampled every 5 ms until the entry goes. A count of zero must be kept and
        // only a negative one removed, and every count seen must be a multiple of 4.
        for (int i = 0; i < 1000 && site.urls.contains(entry); i++) {
            seen.add(entry.getCount());
            Thread.sleep(5);
        }
        assertFalse(site.urls.contains(entry));
        assertTrue("a count of zero stays: " + seen, seen.contains(0));
        for (int count : seen)
            assertEquals(0, count % 4);
    }

    @Test
    public void decayKeepsOneThread() {
        // Turning decay on, off and on again must leave exactly one thread named after the
        // counter, with the suffix ".deacyThread" as the code spells it.
        URLCounter counter = new URLCounter(new Properties(), "Toggled");
        counter.setDecay(true);
        counter.setDecay(false);
        counter.setDecay(true);
        assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Toggled.deacyThread")).count());
    }

    // ---- jobs 17 and 18 ----

    @Test
    public void savedSettingsAreUsedAtStart() throws Exception {
        // The saved settings skip "drop", strip "?sid=1" from the keep referer, and reject the 500
        // line, which leaves one row. The decay time, touch value and equation all come from the
        // file as well.
        Path log = log("saved.log", line("GET /", 200, "http://keep.example/?sid=1") + line("GET /", 200, "http://drop.example/")
                + line("GET /", 500, "http://failed.example/"));
        Properties props = props("file.0", log.toString());
        String[] settings = {"debug", "true", "skipRefs", "drop", "deleteRegularExpression", "\\?sid=\\d+",
                             "statusRegularExpression", "2..", "DECAY_TIME", "1234", "TOUCH_VALUE", "77", "decayEquation", "3"};
        for (int i = 0; i < settings.length; i += 2)
            props.setProperty(settings[i], settings[i + 1]);
        try (OutputStream out = Files.newOutputStream(home.resolve("LogTracker.props"))) {
            props.store(out, null);
        }
        LogTracker tracker = startMain("-");
        URLCounter refs = tracker.getRefererCounter();
        waitFor("the kept line", () -> count(refs, "http://keep.example/") == 1);
        // Debug was switched on by the saved settings, and it is turned off again once checked.
        tracker.debug = false;
        assertEquals(1, refs.getRowCount());
        assertEquals(1234, refs.getDecayTime());
        assertEquals(77, tracker.siteURLCounter.getTouchValue());
        // The decay equation is static and was set to "3" at start, so a fresh entry of 10 decays
        // to 7.
        SimpleLogEntry entry = new SimpleLogEntry("x", 10);
        entry.decay();
        assertEquals(7, entry.getCount());
    }

    @Test
    public void simpleLogEntryMainShowsDecay() throws Exception {
        // With the equation "exp(decayCount)", the first two printed values, 9998 and 9991, differ
        // by 7, which is the integer part of e squared. By the hundredth line the value has
        // reached Integer.MIN_VALUE.
        SimpleLogEntry.setDecayEquation("exp(decayCount)");
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // System.out is swapped for a buffer so the lines main prints can be checked, and the
        // finally block restores it.
        System.setOut(new PrintStream(bytes, true));
        try {
            SimpleLogEntry.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        List<String> values = new ArrayList<String>();
        for (String text : bytes.toString().split("\n"))
            if (text.startsWith("Decay value: "))
                values.add(text);
        assertEquals(100, values.size());
        assertEquals("Decay value: 9998", values.get(0));
        assertEquals("Decay value: 9991", values.get(1));
        assertEquals("Decay value: " + Integer.MIN_VALUE, values.get(99));
    }

    // ---- helpers ----

    static String line(String request, int status, String referer) {
        // The client, time, size and agent are fixed. The trailing newline makes a whole line, so
        // lines can be joined and repeated.
        return "10.0.0.1 - - [12/Dec/2026:10:00:00 +0000] \"" + request + " HTTP/1.1\" " + status + " 512 \"" + referer + "\" \"Mozilla/5.0\"\n";
    }

    static Path log(String name, String... text) throws IOException {
        // Creates or overwrites the file in home; with no text it makes an empty file.
        return Files.writeString(home.resolve(name), String.join("", text));
    }

    static InputStream input(String... lines) {
        return new ByteArrayInputStream(String.join("", lines).getBytes());
    }

    static Properties props(String key, String value) {
        Properties props = new Properties();
        props.setProperty(key, value);
        return props;
    }

    /**
     * Reads the settings the tracker wrote, and throws if none have been saved yet.
     */
    static Properties saved() throws IOException {
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(home.resolve("LogTracker.props"))) {
            props.load(in);
        }
        return props;
    }

    /** Runs main as the command line does and returns the tracker that it started. */
    static LogTracker startMain(String... args) {
        // LogTracker is itself a Thread. The tracker that main started is found as the only
        // LogTracker thread missing from the snapshot taken before the call.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        LogTracker.main(args);
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread instanceof LogTracker && !before.contains(thread))
                return (LogTracker) thread;
        throw new AssertionError("no tracker started");
    }

    /**
     * The tracker is never started, so counts come only from these direct updates to the referer
     * counter.
     */
    static LogTracker trackerWith(String... referers) {
        LogTracker tracker = new LogTracker(new Properties());
        for (String referer : referers)
            tracker.getRefererCounter().update(referer);
        return tracker;
    }

    static List<String> names(LogTracker tracker) {
        List<String> names = new ArrayList<String>();
        for (Object file : tracker.fileQueue)
            names.add(file.toString());
        return names;
    }

    /**
     * Column 1 of the model row holds the count; a URL not found counts as 0.
     */
    static int count(URLCounter counter, String url) {
        int index = counter.search(url);
        return index == -1 ? 0 : (Integer) counter.getValueAt(index, 1);
    }

    /**
     * Values are read through the table view, so the list shows the current sorted order.
     */
    static String rows(JSortTable table) {
        List<Object> rows = new ArrayList<Object>();
        for (int i = 0; i < table.getRowCount(); i++)
            rows.add(table.getValueAt(i, 0));
        return rows.toString();
    }

    static ActionEvent command(String command) {
        return new ActionEvent(new Object(), ActionEvent.ACTION_PERFORMED, command);
    }

    /**
     * The click lands inside the header cell of the given view column, and invokeAndWait returns
     * only after the sort has run on the event thread.
     */
    static void clickHeader(JSortTable table, int column) throws Exception {
        JTableHeader header = table.getTableHeader();
        Rectangle cell = header.getHeaderRect(column);
        SwingUtilities.invokeAndWait(() -> header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, 0,
                cell.x + 5, cell.y + 5, 1, false, MouseEvent.BUTTON1)));
    }

    /**
     * doClick runs the button's listeners on the calling thread, so a button that opens a modal
     * dialog blocks here until the dialog is answered.
     */
    static void click(Container container, String text) {
        for (AbstractButton button : all(container, AbstractButton.class))
            if (text.equals(button.getText())) {
                button.doClick();
                return;
            }
        fail("no button " + text);
    }

    /**
     * The search is depth-first in component order, which the tests rely on when they pick a
     * component by index such as get(0) or get(2).
     */
    static <T> List<T> all(Container container, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component))
                found.add(type.cast(component));
            if (component instanceof Container)
                found.addAll(all((Container) component, type));
        }
        return found;
    }

    /**
     * Polls every 50 ms for up to 200 tries, about ten seconds, then asserts a last time so that a
     * timeout fails with the given text.
     */
    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(what, done.getAsBoolean());
    }

    /**
     * Answers the next option dialogs in turn, a String as typed input and an Integer as the option
     * chosen; returns their titles, each added before its dialog closes.
     */
    static List<String> answer(Object... answers) {
        List<String> titles = Collections.synchronizedList(new ArrayList<String>());
        // For each answer in turn, the thread polls for a showing JDialog that holds a JOptionPane
        // and records the dialog's title before answering.
        Thread answering = new Thread(() -> {
                for (Object answer : answers) {
                    JOptionPane pane = null;
                    while (pane == null) {
                        pause();
                        for (Window window : Window.getWindows())
                            if (window instanceof JDialog && window.isShowing())
                                for (JOptionPane found : all((JDialog) window, JOptionPane.class))
                                    pane = found;
                    }
                    titles.add(((JDialog) SwingUtilities.getWindowAncestor(pane)).getTitle());
                    JOptionPane shown = pane;
                    // The value is set on the event thread. A String is first set as the input
                    // value and then confirmed with OK; an Integer is used as the chosen option.
                    SwingUtilities.invokeLater(() -> {
                            if (answer instanceof String)
                                shown.setInputValue(answer);
                            shown.setValue(answer instanceof String ? OK : answer);
                        });
                    // The thread waits until the pane is hidden, so the same dialog is never given
                    // a second answer.
                    while (shown.isShowing())
                        pause();
                }
            });
        // As a daemon, a thread still waiting for a dialog that never appears does not keep the
        // JVM alive.
        answering.setDaemon(true);
        answering.start();
        return titles;
    }

    static void pause() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException ie) {
            // The lambdas that call pause cannot throw a checked exception, so an interrupt is
            // rethrown as a RuntimeException.
            throw new RuntimeException(ie);
        }
    }
}
