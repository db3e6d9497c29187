/*
 * Tracks web server access logs and counts referers and requested GET paths in two sortable
 * tables, one in the main window and one in a separate site window. Lines come either from an
 * input stream polled through a BufferedReader or from a round-robin queue of watched files read
 * with RandomAccessFile. The run loop on this thread pulls each line through getNextLine, parses
 * it with a regular expression, sends GET paths to the site counter, and sends referers that pass
 * the filters, cleaned up, to the referer counter. Swing menus and two modal dialogs edit the
 * filters, add and remove watched files, and prune the referer table; settings are written to
 * LogTracker.props in the user's home directory. The file queue and its index are shared by the
 * reader thread and the Swing thread, which both use this tracker's monitor.
 */
import gnu.jel.CompilationException;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;

import net.sourceforge.helpgui.gui.MainFrame;

/**
 * We read web server access log lines from the files given on the
 * command line (or from standard input) and count referers and
 * requested URLs.  Lines must include the quoted request, referer
 * and user agent fields; other lines are reported and skipped.
 */
public class LogTracker extends Thread implements ActionListener {
    /**
     * Byte count back from the end of a file where a tailed WatchedFile starts reading; a
     * 5000-byte file starts at offset 4000, and a 300-byte file starts at 0.
     */
    public static final int TAIL_AMOUNT = 1000;
    /**
     * Set only by the stream constructor, and read only while inputSource is "BufferedReader".
     */
    BufferedReader br;
    /**
     * Set only when the BufferedReader reaches end of input, which ends the run loop; the file
     * queue branch never sets it, so in that mode run keeps going until the process exits.
     */
    boolean done = false;

    /**
     * Groups, in order: first token, two greedy fields, a bracketed field, the quoted request, a
     * numeric status, a size of digits or a dash, the quoted referer and the quoted user agent.
     * run uses only groups 5, 6 and 8. Each quoted field needs at least one character, so a line
     * with "" in any of them does not match.
     */
    Pattern logParser = Pattern.compile("([^\\s]+)\\s+(.*)\\s+(.*)\\s+(\\[[^]]+\\])\\s+\"([^\"]+)\"\\s+(\\d+)\\s+([-\\d]+)\\s+\"([^\"]+)\"\\s+\"([^\"]+)\"");
    /**
     * Matches empty or blank lines, including the "" that getNextLine returns at end of input or
     * after an error, so run skips them without a message.
     */
    Pattern whiteSpace = Pattern.compile("^\\s*$");
    /**
     * Compiled from props in the constructor and replaced by the options dialog's OK handler on
     * the Swing thread, while run reads them on this thread.
     */
    Pattern skipRefs, deletions, statusRE;
    /**
     * Only GET requests yield a path: "GET /index.html HTTP/1.1" gives "/index.html", while a POST
     * request is reported by run and not counted.
     */
    Pattern requestPattern = Pattern.compile("GET\\s+([^\\s]*)\\s+.*");
    /**
     * Incremented only in the BufferedReader branch, and the final null read is counted too; lines
     * from watched files are not counted here.
     */
    long lines = 0;
    /**
     * Counts parsed lines whose referer was rejected by the skip or status filters; lines that
     * fail to parse are not included.
     */
    long skipped = 0;
    Properties props;
    LogTrackerOptions logOptions;
    LogTrackerWatchFilesDialog watchFiles;
    /**
     * Selects the branch in getNextLine: "FileQueue" is set by the properties constructor, and the
     * stream constructor changes it to "BufferedReader".
     */
    String inputSource;
    ArrayList<WatchedFile> fileQueue = new ArrayList<WatchedFile>();
    /**
     * Position in fileQueue of the file that gave the last line; the next round-robin pass starts
     * after it.
     */
    int fileQueueIndex = 0;

    boolean debug = false;

    JFrame about;

    URLCounter refererCounter;
    URLCounter siteURLCounter;
    JFrame siteFrame;

    JPopupMenu sitePopupMenu, refererPopupMenu;

    String version = "1.1.2";

    /**
     * Builds the whole program state and shows the main window, but does not start the reader
     * thread; the caller has to call start, as main does, or use the stream constructor.
     */
    public LogTracker(Properties props) {
        System.out.println("Starting LogTracker version " + version);
        this.props = props;
        if ("true".equals(props.getProperty("debug")))
            debug = true;
        // Defaults are written into props only when a key is missing, so values loaded from
        // LogTracker.props take precedence, and the defaults are saved along with the other
        // settings later.
        if (props.getProperty("skipRefs") == null)
            props.setProperty("skipRefs", "siteone\\.example|host\\.dept\\.example|sitetwo\\.example|^-$");
        if (props.getProperty("deleteRegularExpression") == null)
            props.setProperty("deleteRegularExpression", "&PHPSESSID=[^&]*&?");
        if (props.getProperty("statusRegularExpression") == null)
            props.setProperty("statusRegularExpression", ".*");

        // All three expressions are compiled case-insensitively; a stored expression that does not
        // compile throws PatternSyntaxException out of this constructor.
        skipRefs = Pattern.compile(props.getProperty("skipRefs"),
                                   Pattern.CASE_INSENSITIVE);
        deletions = Pattern.compile(props.getProperty("deleteRegularExpression"),
                                    Pattern.CASE_INSENSITIVE);
        statusRE = Pattern.compile(props.getProperty("statusRegularExpression"),
                                   Pattern.CASE_INSENSITIVE);

        refererCounter = new URLCounter(props,"Referer");
        siteURLCounter = new URLCounter(props,"Site URLs");
        // The site counter decays and re-sorts. Its popup menu is built below with both check
        // boxes ticked, while the referer menu starts with both unticked.
        siteURLCounter.setDecay(true);
        siteURLCounter.setResort(true);
        siteFrame = new JFrame("Site URL Monitor");
        JSortTable tempTable = new JSortTable(siteURLCounter);
        siteURLCounter.setJSortTable(tempTable);
        siteFrame.getContentPane().add(new JScrollPane(tempTable));
        sitePopupMenu = makeTablePopupMenu(siteURLCounter,true,true);
        // The popup is checked on both press and release because isPopupTrigger is true on press
        // on some platforms and on release on others. The click point goes to the counter before
        // the menu is shown.
        tempTable.addMouseListener(new MouseAdapter() {
                public void mouseReleased(MouseEvent me) {
                    maybeShowPopup(me,sitePopupMenu);
                }
                
                public void mousePressed(MouseEvent me) {
                    maybeShowPopup(me,sitePopupMenu);
                }
                
                public void maybeShowPopup(MouseEvent me, JPopupMenu menu) {
                    if (me.isPopupTrigger()) {
                        siteURLCounter.lastClick(me.getPoint());
                        menu.show(me.getComponent(),me.getX(),me.getY());
                    }
                }
            });
        siteFrame.pack();
        
        // Both dialogs must exist before the file.N loop, because addNewFile calls
        // watchFiles.fileListChanged.
        logOptions = new LogTrackerOptions(this);
        watchFiles = new LogTrackerWatchFilesDialog(this);
        watchFiles.setSize(600,400);

        inputSource = "FileQueue";

        // Reads file.0, file.1 and so on, and stops at the first missing index, so with file.0 and
        // file.2 set only file.0 is loaded. Every entry is tailed, so only its last TAIL_AMOUNT
        // bytes and later additions are read.
        for (int i = 0; ; i++) {
            if (props.getProperty("file." + i) != null)
                addNewFile(props.getProperty("file."+i),true);
            else
                break;
        }

        JFrame frame = new JFrame("Log Watcher");

        JMenuBar menuBar = new JMenuBar();
        frame.setJMenuBar(menuBar);
        
        // Each item's label doubles as its action command, and actionPerformed compares against
        // these exact strings, so a label has to be renamed in both places.
        JMenu menu = new JMenu("File");        
        JMenuItem menuItem = new JMenuItem("Watch Files...");
        menuItem.addActionListener(this);
        menu.add(menuItem);
        menuItem = new JMenuItem("Options...");
        menuItem.addActionListener(this);
        menu.add(menuItem);
        menuItem = new JMenuItem("About...");
        menuItem.addActionListener(this);
        menu.add(menuItem);
        menuItem = new JMenuItem("Show Site URL Window...");
        menuItem.addActionListener(this);
        menu.add(menuItem);
        menuItem = new JMenuItem("Help...");
        menuItem.addActionListener(this);
        menu.add(menuItem);
        menu.addSeparator();
        menuItem = new JMenuItem("Quit");
        menuItem.addActionListener(this);
        menu.add(menuItem);
        menuBar.add(menu);

        menu = new JMenu("Remove URLs");
        menuItem = new JMenuItem("By Site...");
        menuItem.addActionListener(this);
        menuItem.setToolTipText("<HTML>Remove URLs from the list based on (regular expression) matches to the URL.  You can use this to remove all Google sites, for instance.</HTML>");
        menu.add(menuItem);
        menuItem = new JMenuItem("By Count...");
        menuItem.addActionListener(this);
        menuItem.setToolTipText("<HTML>Remove all URLs from the list based on the count field.  Lets you remove all URLs with a count less than a number you specify.</HTML>");
        menu.add(menuItem);
        menuItem = new JMenuItem("All");
        menuItem.addActionListener(this);
        menuItem.setToolTipText("<HTML>Remove all URLs from the list.  You might want to quit the program and start back up though - it has the same effect, and will reduce the amount of memory used if the stack has gotten large.</HTML>");
        menu.add(menuItem);
        menuBar.add(menu);
        
        // The referer table reuses the tempTable variable; the site table is already placed in
        // siteFrame.
        tempTable = new JSortTable(refererCounter);
        refererCounter.setJSortTable(tempTable);
        refererPopupMenu = makeTablePopupMenu(refererCounter,false,false);
        tempTable.addMouseListener(new MouseAdapter() {
                public void mouseReleased(MouseEvent me) {
                    maybeShowPopup(me,refererPopupMenu);
                }
                
                public void mousePressed(MouseEvent me) {
                    maybeShowPopup(me,refererPopupMenu);
                }
                
                public void maybeShowPopup(MouseEvent me, JPopupMenu menu) {
                    if (me.isPopupTrigger()) {
                        refererCounter.lastClick(me.getPoint());
                        menu.show(me.getComponent(),me.getX(),me.getY());
                    }
                }
            });
        frame.getContentPane().add(new JScrollPane(tempTable));
        
        try {
            // The equation comes from props and defaults to "decayCount"; a compile error is
            // printed and startup continues.
            SimpleLogEntry.setDecayEquation(props.getProperty("decayEquation","decayCount"));
        } catch (CompilationException ce) {
            System.out.println("Error trying to set decayEquation: " + ce);
        }

        // The about page and icon are loaded from the class path. Any exception here is printed
        // and startup goes on without them.
        try {
            about = new JFrame("About LogTracker...");
            JEditorPane temp = new JEditorPane(LogTracker.class.getClassLoader().getResource("images/about.html"));
            temp.setEditable(false);
            about.getContentPane().add(new JScrollPane(temp));
            about.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
            about.setSize(600,600);
            ImageIcon icon = new ImageIcon(LogTracker.class.getClassLoader().getResource("images/log_icon.gif"));
            about.setIconImage(icon.getImage());
            siteFrame.setIconImage(icon.getImage());
            frame.setIconImage(icon.getImage());

            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        } catch (Exception e) {
            System.err.println("Error trying to load about box: " + e);
        }
        frame.pack();
        frame.show();
    }

    /**
     * Runs the full setup first, then switches input to the given stream and starts the thread
     * itself. Files queued from file.N entries during setup stay in the queue but are not read
     * while inputSource is "BufferedReader".
     */
    public LogTracker(InputStream is, Properties props) {
        this(props);
        inputSource = "BufferedReader";
        br = new BufferedReader(new InputStreamReader(is));
        start();
    }

    /**
     * Every item sends its label as the action command to target, which is the counter itself, not
     * this tracker. decay and sort set the starting states of the two check boxes.
     */
    public JPopupMenu makeTablePopupMenu(ActionListener target, boolean decay, boolean sort) {
        JPopupMenu menu = new JPopupMenu();
        JMenuItem item = new JMenuItem("Remove Entry");
        item.setToolTipText("<HTML>Remove this entry from the table.<br>This will not prevent the entry from showing up again.<br>It only removes this instance and count.</HTML>");
        item.addActionListener(target);
        menu.add(item);

        menu.addSeparator();

        item = new JCheckBoxMenuItem("Decay",decay);
        item.setToolTipText("<HTML>If selected, the count field decays, eventually removing the URL from the list.</HTML>");
        item.addActionListener(target);
        menu.add(item);

        item = new JCheckBoxMenuItem("Auto-sort",sort);
        item.setToolTipText("<HTML>Re-sort the table every time a URL is added, updated, or removed</HTML>");
        item.addActionListener(target);
        menu.add(item);

        menu.addSeparator();

        item = new JMenuItem("Decay options...");
        item.setToolTipText("<HTML>Set up decay options.</HTML>");
        item.addActionListener(target);
        menu.add(item);

        return menu;
    }

    public URLCounter getRefererCounter() { return refererCounter;}

    /**
     * Synchronized so the queue cannot change during a round-robin pass on the reader thread. The
     * file is opened read-only; if opening fails, the error is printed and nothing is added. The
     * same path can be added more than once, as separate entries.
     */
    public synchronized void addNewFile(String theFile, boolean tail) {
        try {
            RandomAccessFile file = new RandomAccessFile(theFile,"r");
            fileQueue.add(new WatchedFile(theFile,file,tail));
            watchFiles.fileListChanged();
            System.err.println("Added file " + theFile + " with tail: " + tail);
        } catch (Exception e) {
            System.err.println("Exception trying to add file " + theFile + ": " + e);
        }
    }

    /**
     * indexOf compares with equals, which WatchedFile does not override, so the exact instance has
     * to be passed, for example the one selected in the dialog's list.
     */
    public synchronized void removeWatchedFile(WatchedFile remove) {
        int index = fileQueue.indexOf(remove);
        if (index != -1) {
            fileQueue.remove(index);
            // Keeps the round robin's index inside the shorter queue.
            if (fileQueueIndex >= fileQueue.size())
                fileQueueIndex = 0;
            try {
                remove.file.close();
            } catch (IOException ioe) {
                System.err.println("Error closing " + remove + ": " + ioe);
            }
            watchFiles.fileListChanged();
        } else
            System.err.println("Couldn't find " + remove + " to remove from fileQueue... Ignoring.");
    }

    /**
     * Returns one line without its terminator, or "" at end of input or after an error. Otherwise
     * it blocks by polling until a line is available.
     */
    public String getNextLine() {
        if ("BufferedReader".equals(inputSource)) {
            if (debug)
                System.out.println("Getting next line from BufferedReader");
            while (true) {
                try {
                    // readLine is called only when ready is true, and otherwise the loop sleeps
                    // 500 ms. An IOException is printed and polling continues.
                    if (br.ready()) {
                        String line = br.readLine();
                        lines++;
                        // A null line means end of input: done is set and "" is returned, so run
                        // skips it as blank and then leaves its loop.
                        if (line == null) {
                            done = true;
                            System.out.println("Reached end of input.  Done...");
                            return "";
                        }
                        return line;
                    } else {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException ie) {
                            System.err.println("LogTracker: I've been interrupted: " + ie);
                        }
                    }
                } catch (IOException ioe) {
                    System.err.println("IOException: " + ioe);
                }
            }
        } else if ("FileQueue".equals(inputSource)) {
            if (debug)
                System.out.println("Getting next line from FileQueue");
            try {
                // Waits without holding the lock, so the Watch Files dialog can add the first
                // file.
                while (fileQueue.size() == 0)
                    Thread.sleep(1000);
                // Round robin starts with the file after the one that gave the last line and ends
                // with that one, so one busy file does not hold the reader. A pass with no input
                // sleeps 500 ms. A pass holds this tracker's lock, so no file is added or removed
                // during it.
                while (true) {
                    synchronized (this) {
                        // With three files and index 0, a pass checks 1, 2 and then 0, and returns
                        // from the first file that has a complete line. The index stays on that
                        // file, so the next call starts after it.
                        int indexStart = fileQueueIndex;
                        do {
                            incFileQueueIndex();
                            // hasInput may read new bytes from disk before answering.
                            if (fileQueue.get(fileQueueIndex).hasInput())
                                return fileQueue.get(fileQueueIndex).nextLine();
                        } while (fileQueueIndex != indexStart);
                    }
                    // Sleeps outside the synchronized block, so files can be added or removed
                    // between passes.
                    Thread.sleep(500);
                }
            } catch (Exception e) {
                System.err.println("Exception trying to read from file queue: " + e);
                e.printStackTrace();
                return "";
            }
        }
        // Reached only when inputSource names neither source.
        return "";
    }
    
    /**
     * Wraps to 0 at the end of the queue. Shares its lock with a round-robin pass and with adding
     * and removing files.
     */
    public synchronized void incFileQueueIndex() {
        // With three files, index 2 wraps to 0; with an empty queue it stays at 0.
        fileQueueIndex++;
        if (fileQueueIndex >= fileQueue.size())
            fileQueueIndex = 0;
    }

    /**
     * Handles one line per iteration. Every parsed GET path reaches the site counter, whatever the
     * referer filters say, while a referer is counted only if the skip pattern does not find it
     * and the status matches.
     */
    public void run() {
        while (!done) {
            String line = getNextLine();
            Matcher whitespaceline = whiteSpace.matcher(line);
            if (whitespaceline.matches())
                continue;

            Matcher m = logParser.matcher(line);
            
            if (m.matches()) {
                String ref = m.group(8);
                String statusString = m.group(6);
                String request = m.group(5);
                Matcher m2 = requestPattern.matcher(request);
                if (m2.matches())
                    siteURLCounter.update(m2.group(1));
                else
                    System.out.println("Didn't get request URL from " + request);
                
                // The skip pattern uses find, so it can match anywhere in the referer unless it is
                // anchored like ^-$. The status pattern uses matches, so it must cover the whole
                // code: "2.." accepts 200 and rejects 404.
                Matcher skip = skipRefs.matcher(ref);
                Matcher status = statusRE.matcher(statusString);
                boolean skipFound = skip.find();
                if (!skipFound && status.matches()) {
                    Matcher del = deletions.matcher(ref);
                    // Matches are removed before counting. With the default expression,
                    // "a.php?x=1&PHPSESSID=abc&y=2" becomes "a.php?x=1y=2".
                    ref = del.replaceAll("");
                    refererCounter.update(ref);
                } else {
                    // Lines rejected only by status are reported; lines rejected by the skip
                    // pattern are counted silently. Both cases add to skipped.
                    if (!status.matches() && !skipFound)
                        System.err.println("Didn't match to " + line + " on status - status: " + status.pattern().pattern());
                    skipped ++;
                }
            } else
                System.err.println("Didn't match to " + line + " with " + m.pattern().pattern());
        }
        // Printed once, after done ends the loop.
        System.out.println("Done parsing logs.  Read " + lines + " lines (skipped " + skipped + ")  Referers:");
    }

    /**
     * Dispatches on the label of the menu item that was used. Items in the table popup menus go to
     * the counters instead and never arrive here.
     */
    public void actionPerformed(ActionEvent ae) {
        String command = ae.getActionCommand();
        System.out.println("Action command is " + command);
        if ("Quit".equals(command)) {
            System.out.println("About to quit...  Will save first.");
            try {
                // Queue entries are saved as file.0 upward in queue order, using each file's name,
                // so the next start reloads them; older file.N entries are dropped first.
                props.keySet().removeIf(key -> key.toString().startsWith("file."));
                for (int i = 0; i < fileQueue.size(); i++) {
                    // The stored value is the file's toString, which is the name it was added
                    // with.
                    props.setProperty("file." + i, ""+fileQueue.get(i));
                    System.out.println("Saved file." + i + " " + fileQueue.get(i));
                }
                FileOutputStream fos = new FileOutputStream(System.getProperty("user.home") + File.separator + "LogTracker.props");
                props.store(fos, "LogTracker Settings.");
                System.out.println("Saved out " + System.getProperty("user.home") + File.separator + "LogTracker.props");
                fos.close();
                // The program exits only after a successful save; if saving fails, the error is
                // printed and the program keeps running.
                System.exit(0);
            } catch (Exception e) {
                System.err.println("Error saving properties: " + e);
            }
        } else if ("Options...".equals(command)) {
            logOptions.setSize(400,600);
            logOptions.show();
        } else if ("About...".equals(command)) {
            about.show();
        } else if ("Watch Files...".equals(command)) {
            watchFiles.show();
        } else if ("By Site...".equals(command)) {
            // A null value means the dialog was cancelled, and nothing is removed.
            String inputValue = JOptionPane.showInputDialog("Remove URLs matching this regular expression:");
            if (inputValue == null)
                return;
            try {
                Pattern test = Pattern.compile(inputValue,Pattern.CASE_INSENSITIVE);
                // The matches are counted first, for the confirmation prompt, and then removed
                // with the same compiled pattern.
                int remove = refererCounter.checkRemoveWithRegularExpression(test);
                int return_value = JOptionPane.showConfirmDialog(null,"Remove " + remove + " matching URLs?","Remove " + remove + " URLs?",JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE);
                if (return_value == JOptionPane.YES_OPTION)
                    refererCounter.actuallyRemoveWithRegularExpression(test);
            } catch (PatternSyntaxException pse) {
                JOptionPane.showMessageDialog(null,"Can't compile regular expression: " + pse, "Invalid Regular Expression",JOptionPane.ERROR_MESSAGE);
            }
        } else if ("By Count...".equals(command)) {
            // This local done hides the field of the same name and only controls the prompt loop.
            boolean done = false;
            int threshold = -1;
            // Repeats until an integer is parsed. Cancel returns null, parseInt rejects it like
            // "abc", and the prompt comes back; "3" gives a threshold of 3.
            while (!done) {
                String inputValue = JOptionPane.showInputDialog("Remove URLs with this many or fewer counts:");
                try {
                    threshold = Integer.parseInt(inputValue);
                    done = true;
                } catch (NumberFormatException nfe) {
                    JOptionPane.showMessageDialog(null,"Please enter an integer: " + nfe, "Please enter an integer",JOptionPane.ERROR_MESSAGE);
                }
            }
            int remove = refererCounter.checkRemoveWithCount(threshold);
            int return_value = JOptionPane.showConfirmDialog(null,"Remove " + remove + " matching URLs?","Remove " + remove + " URLs?",JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE);
            if (return_value == JOptionPane.YES_OPTION)
                refererCounter.actuallyRemoveWithCount(threshold);
        } else if ("All".equals(command)) {
            int return_value = JOptionPane.showConfirmDialog(null,"Are you sure you want to remove all URLs?","Really remove all URLs?",JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE);
            if (return_value == JOptionPane.YES_OPTION)
                refererCounter.clear();
        } else if ("Show Site URL Window...".equals(command)) {
            siteFrame.show();                
        } else if ("Help...".equals(command)) {
		    // A new help window is created each time the item is chosen.
		    JFrame helpFrame = new MainFrame("/docs/help/","java");
		    helpFrame.setVisible(true);

        }
    }

    /**
     * Loads saved settings, then turns the arguments into file.N entries, overwriting saved
     * entries with the same index. With "a.log - b.log", "-" ends the list, so only file.0 is set.
     * With one argument and saved file.0 to file.3, file.0 is replaced and file.1 to file.3 still
     * load. With no arguments, standard input is read instead.
     */
    public static void main(String[] args) {
        LogTracker tr = null;
        Properties props = new Properties();
        try {
            props.load(new FileInputStream(System.getProperty("user.home") + File.separator + "LogTracker.props"));
            System.out.println("Loaded in " + System.getProperty("user.home") + File.separator + "LogTracker.props");
        } catch (FileNotFoundException fnf) {
            System.out.println("Couldn't load LogTracker.props: FileNotFound: " + fnf);
            System.out.println("Defaulting to default values.");
        } catch (IOException ioe) {
            System.err.println("Error reading properties: " + ioe);
        }

        if (args.length > 0) {
            for (int i = 0; i < args.length; i++)
                if ("-".equals(args[i]))
                    break;
                else
                    props.setProperty("file." + i,args[i]);
                    

            tr = new LogTracker(props);

            // Needed because the properties constructor does not start the thread.
            tr.start();
        } else {
            tr = new LogTracker(System.in,props);
        }

        System.out.println("Exiting main...");

    }

    /**
     * Edits the skip, delete and status expressions. OK compiles each one, applies it to the
     * tracker, stores it in props and saves the file; Cancel reloads the text areas from props and
     * hides the dialog.
     */
    private static class LogTrackerOptions extends JDialog implements ActionListener {
        JTextArea refs, dels, statusTextArea;
        
        public LogTrackerOptions(LogTracker tracker) {
            // Modal, with no owner frame.
            super((JFrame)null,"LogTracker Options...",true);
            this.tracker = tracker;
            getContentPane().setLayout(new BorderLayout());
            JPanel temp = new JPanel();
            JButton b = new JButton("Cancel");b.addActionListener(this);temp.add(b);
            b = new JButton("OK");b.addActionListener(this);temp.add(b);
            getContentPane().add(temp,"South");

            temp = new JPanel();temp.setLayout(new BorderLayout());
            JLabel label = new JLabel("<HTML>We use a regular expression to skip referers that we don't want to track.  You can enter portions of URLs, and if an incoming URL matches, it will not be counted.  Separate entries with a |.  For example, \"siteone\\.example|sitetwo\\.example\" will skip any referer from siteone.example or sitetwo.example.  You must escape the . character with a \\.  Also, you should include ^-$ to leave out all - entries.  You must re-start for changes to take effect.</HTML>");
            temp.add(label,"North");
            refs = new JTextArea(tracker.props.getProperty("skipRefs"));refs.setLineWrap(true);
            temp.add(refs,"Center");
            TitledBorder border = BorderFactory.createTitledBorder("Ignore referers from");
            temp.setBorder(border);
            Box myBox = new Box(BoxLayout.Y_AXIS);
            myBox.add(temp);

            temp = new JPanel();temp.setLayout(new BorderLayout());
            label = new JLabel("<HTML>We use a regular expression to remove portions of URLs that we want to count.  We can use this to remove session IDs from web boards and such.  The format is a regular expression as above.  Anything that matches is deleted from the URL.  Be careful.</HTML>");
            temp.add(label,"North");
            dels = new JTextArea(tracker.props.getProperty("deleteRegularExpression"));dels.setLineWrap(true);
            temp.add(dels,"Center");
            border = BorderFactory.createTitledBorder("Things to delete from URLs");
            temp.setBorder(border);
            myBox.add(temp);

            temp = new JPanel();temp.setLayout(new BorderLayout());
            label = new JLabel("<HTML>We use a regular expression to match to the HTTP status codes.  Generally, we will accept any log line, but you can customize this to say, 2.. if you only want to check successful requests.</HTML>");
            temp.add(label,"North");
            statusTextArea = new JTextArea(tracker.props.getProperty("statusRegularExpression"));statusTextArea.setLineWrap(true);
            temp.add(statusTextArea,"Center");
            border = BorderFactory.createTitledBorder("Status codes to accept");
            temp.setBorder(border);
            myBox.add(temp);

            getContentPane().add(myBox);
        }

        private final LogTracker tracker;
        public void actionPerformed(ActionEvent ae) {
            String command = ae.getActionCommand();
            if ("Cancel".equals(command)) {
                refs.setText(tracker.props.getProperty("skipRefs"));
                dels.setText(tracker.props.getProperty("deleteRegularExpression"));
                statusTextArea.setText(tracker.props.getProperty("statusRegularExpression"));
                hide();
            } else if ("OK".equals(command)) {
                // Each expression is applied to the tracker and props before the next is compiled,
                // so a syntax error in a later one leaves the earlier ones applied in memory but
                // not saved, and the dialog stays open.
                try {
                    tracker.skipRefs = Pattern.compile(refs.getText(),Pattern.CASE_INSENSITIVE);
                    tracker.props.setProperty("skipRefs",refs.getText());
                    tracker.deletions = Pattern.compile(dels.getText(),Pattern.CASE_INSENSITIVE);
                    tracker.props.setProperty("deleteRegularExpression", dels.getText());
                    tracker.statusRE = Pattern.compile(statusTextArea.getText(),Pattern.CASE_INSENSITIVE);
                    tracker.props.setProperty("statusRegularExpression",statusTextArea.getText());

                    // Writes the whole property set, including the file.N entries as they stand in
                    // props at this moment.
                    FileOutputStream fos = new FileOutputStream(System.getProperty("user.home") + File.separator + "LogTracker.props");
                    tracker.props.store(fos, "LogTracker Settings.");
                    System.out.println("Saved out " + System.getProperty("user.home") + File.separator + "LogTracker.props");
                    
                    fos.close();
                    hide();
                } catch (PatternSyntaxException pse) {
                    JOptionPane.showMessageDialog(this,"Can't compile regular expression: " + pse, "Invalid Regular Expression",JOptionPane.ERROR_MESSAGE);
                } catch (FileNotFoundException fnf) {
                    JOptionPane.showMessageDialog(this,"Couldn't save preferences: " + fnf, "Could not save",JOptionPane.ERROR_MESSAGE);
                    hide();
                } catch (IOException ioe) {
                    System.err.println("Error writing properties: " + ioe);
                }
            }
        }
    }

    /**
     * Lists the watched files and lets the user add or remove them; every change goes through the
     * tracker's synchronized addNewFile and removeWatchedFile.
     */
    private static class LogTrackerWatchFilesDialog extends JDialog implements ActionListener {
        JTextField newFile;
        JList fileList;
        JFileChooser fileChooser;
        JCheckBox tail;

        private final LogTracker tracker;

        public LogTrackerWatchFilesDialog(LogTracker tracker) {
            super((JFrame)null,"LogTracker Watch Files...",true);
            this.tracker = tracker;
            fileChooser = new JFileChooser();
            getContentPane().setLayout(new BorderLayout());
            JPanel temp = new JPanel();temp.setLayout(new BorderLayout());
            TitledBorder border = BorderFactory.createTitledBorder("Add New File");
            temp.setBorder(border);
            JButton tempButton = new JButton("Browse...");
            tempButton.addActionListener(this);
            newFile = new JTextField(60);
            temp.add(newFile,"Center");
            temp.add(tempButton,"East");

            JPanel t2 = new JPanel();
            // Ticking "Parse entire file" means no tailing, so Add passes the negation of this box
            // to addNewFile.
            tail = new JCheckBox("Parse entire file",false);
            tail.setToolTipText("<HTML>If checked, we will read the entire log file, and watch it for updates.<br>If unchecked, parse the last " + TAIL_AMOUNT + " characters or so and watch the file for new updates.<br>You should leave this unchecked for <strong>even moderately large</strong> log files.<br>Unless you don't mind waiting - it is all done in the background, but will take a while.</HTML>");
            t2.add(tail);
            tempButton = new JButton("Add");
            tempButton.addActionListener(this);
            t2.setLayout(new FlowLayout(FlowLayout.RIGHT));
            t2.add(tempButton);
            temp.add(t2,"South");

            getContentPane().add(temp,"North");

            temp = new JPanel();temp.setLayout(new BorderLayout());
            border = BorderFactory.createTitledBorder("Watched Files");
            temp.setBorder(border);
            tempButton = new JButton("Remove");
            tempButton.addActionListener(this);
            t2 = new JPanel();t2.setLayout(new FlowLayout(FlowLayout.RIGHT));
            t2.add(tempButton);
            temp.add(t2,"South");
            
            // The list shows a copy of the queue taken now; fileListChanged installs a fresh copy
            // after each change.
            fileList = new JList(new Vector(tracker.fileQueue));
            fileList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            temp.add(new JScrollPane(fileList),"Center");

            getContentPane().add(temp,"Center");

            temp = new JPanel();
            temp.setLayout(new FlowLayout(FlowLayout.RIGHT));
            tempButton = new JButton("OK");tempButton.setActionCommand("Main_OK");tempButton.addActionListener(this);
            temp.add(tempButton);
            getContentPane().add(temp,"South");
        }

        /**
         * Called from addNewFile and removeWatchedFile while they hold the tracker's lock, on
         * whatever thread called them.
         */
        public void fileListChanged() {
            fileList.setListData(new Vector(tracker.fileQueue));
        }
        
        public void actionPerformed(ActionEvent ae) {
            String command = ae.getActionCommand();
            if ("Main_OK".equals(command)) {
                hide();
            } else if ("Browse...".equals(command)) {
                try {
                    int ret = fileChooser.showOpenDialog(this);
                    if (ret == JFileChooser.APPROVE_OPTION)
                        newFile.setText(fileChooser.getSelectedFile().getCanonicalPath());
                } catch (Exception e) {
                    System.err.println("Exception trying to add a new file: " + e);
                    e.printStackTrace();
                }
            } else if ("Add".equals(command)) {
                // verify that we can read the file
                File test = new File(newFile.getText());
                // canRead filters out obvious failures; addNewFile still prints any error it meets
                // when opening the file.
                if (test.canRead())
                    tracker.addNewFile(newFile.getText(),!(tail.isSelected()));
                else
                    JOptionPane.showMessageDialog(this,"Error reading file: " + newFile.getText(), "Error reading file",JOptionPane.ERROR_MESSAGE);
            } else if ("Remove".equals(command)) {
                if (fileList.isSelectionEmpty()) {
                    JOptionPane.showMessageDialog(this, "Please select a file to remove.","No file is selected",JOptionPane.ERROR_MESSAGE);
                    return;
                }
                // The copied list holds the same WatchedFile instances as the queue, so the
                // identity-based lookup in removeWatchedFile finds this one.
                WatchedFile remove = (WatchedFile)fileList.getSelectedValue();
                int return_value = JOptionPane.showConfirmDialog(this,"Are you sure you want to remove " + remove,"Really remove this file?",JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE);
                if (return_value == JOptionPane.YES_OPTION)
                    tracker.removeWatchedFile(remove);
            }
        }
    }

    /**
     * Non-static so it can read the tracker's debug flag. Bytes read from disk collect in buffer
     * until nextLine takes out complete lines.
     */
    public class WatchedFile {
        /**
         * Offset of the next byte to read, kept equal to the file pointer: a fresh
         * RandomAccessFile starts at 0, and tailing seeks to the same value.
         */
        int pos = 0;
        RandomAccessFile file;
        StringBuffer buffer;
        String name;

        /**
         * With tail set, reading starts TAIL_AMOUNT bytes before the end, so the first line
         * returned may be a fragment of a longer line.
         */
        public WatchedFile(String name, RandomAccessFile raf, boolean tail) {
            this.name = name;
            file = raf;
            if (tail) {
                try {
                    pos = (int)file.length() - ((int)Math.min(TAIL_AMOUNT,file.length()));
                    System.out.println(name + " Set pos to " + pos + ", file length is " + file.length());
                    file.seek(pos);
                } catch (Exception e) {
                    System.err.println("Error trying to tail file: " + e);
                }
            }
            buffer = new StringBuffer();
        }

        public String toString() { return name; }

        /**
         * Refills while the buffer holds no complete line; true only when it holds one.
         */
        public boolean hasInput() {
            if (buffer.indexOf("\n") == -1)
                fillBuffer();
            return buffer.indexOf("\n") != -1;
        }

        /**
         * Reads everything from pos to the current length in one call: pos 4000 with length 4600
         * reads 600 bytes. If the file is no longer than pos, nothing is read.
         */
        public void fillBuffer() {
            try {
                int l = (int)(file.length() - pos);
                if (debug)
                    System.err.println("Filling buffer " + name + ", l is " + l + " pos is " + pos + " file len is " + file.length());
                if (l <= 0)
                    return;
                byte buf[] = new byte[l];
                file.read(buf,0,l);
                pos += l;
                // The bytes are decoded with the platform default charset.
                buffer.append(new String(buf));
                if (debug)
                    System.err.println("Buffer " + name + " is now [" + buffer + "]");
            } catch (Exception e) {
                System.err.println("Error trying to fill buffer: " + e);
            }
        }

        /**
         * Returns the text before the first newline and removes it together with the newline. A
         * buffer holding "a\r\nb" returns "a" and keeps "b". An empty line returns "", which run
         * skips as blank.
         */
        public String nextLine() {
            int index = buffer.indexOf("\n");
            if (index == -1) {
                if (debug)
                    System.err.println("Couldn't find return in buffer " + name + ", returning nothing.  Buffer length is: " + buffer.length());
                return "";
            }
            if (debug)
                System.err.println("Returning index 0 to " + index + " from buffer " + name + " with length " + buffer.length());
            // drop the line terminator, including a carriage return before it
            int end = index;
            if (end > 0 && buffer.charAt(end - 1) == '\r')
                end--;
            String temp = buffer.substring(0,end);
            buffer.delete(0,index + 1);
            if (debug)
                System.err.println("Buffer " + name + " is now [" + buffer + "]");
            return temp;
        }
    }
}
