import gnu.jel.CompilationException;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.EventListenerList;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * Table model for URL/count pair.
 */
public class URLCounter implements SortTableModel, Runnable, ActionListener {
	/** The URL storing ArrayList. */
	ArrayList urls;
	
	/** The settings used by this counter. */
	Properties props;
	
	/** Name for column 1. */
	String col1Name = "URL";

	/** Listener for table events. */
	EventListenerList listeners = new EventListenerList();
	
	/** Should the counts decay over time? */
	boolean decay = false; 
	
	/** Should we resort after updates and decays? */
	boolean resort = false;
	
	/** The JSortTable controlling this TableModel.*/
	JSortTable myTable = null;
	
	/** The decay thread. */
	Thread decayThread;
	
	/** The options dialog */
	URLCounterOptions options;
	
	/** Row last clicked on, used for removing entries. */
	int lastRowOperation = -1;

	/** Lock used for atomic operations */
	private Integer m_sortLock = new Integer(0);

	/** The amount of time between passes through the URLs. */
	public int DECAY_TIME = 2000;

	/** The value to increment by when an URL is touched. */
	public int TOUCH_VALUE = 10000;

	/** Ascending comparator for url comparison. */
	public Comparator urlAscendSorter = new URLSorterAscending();
	/** Descending comparator for url comparison. */
	public Comparator urlDescendSorter = new URLSorterDesceding();
	
	/** Ascending comparator for count comparison. */
	public Comparator countAscendSorter = new CountSorterAscending();
	/** Descending comparator for count comparison. */
	public Comparator countDescendSorter = new CountSorterDesceding();
	
	/** Default constructor... same as URLCounter(props, "URL"); */
	public URLCounter(Properties props) {
		this(props, "URL");
	}
	
	/** The second constructor takes strings for column 1's name. */
	public URLCounter(Properties props, String col1Name) {
		urls = new ArrayList();
		this.props = props;
		this.col1Name = col1Name;
		
		// A property value that is not an integer throws NumberFormatException here, so
		// construction fails.
		DECAY_TIME = Integer.parseInt(props.getProperty("DECAY_TIME", "2000"));
		TOUCH_VALUE = Integer.parseInt(props.getProperty("TOUCH_VALUE", "10000"));
		
		options = new URLCounterOptions(this);
	}
	
	/** Sets the decay option on or off. */
	public void setDecay(boolean enabled) {
		decay = enabled;
		// A previous thread still sleeping in its loop sees decay true again and goes on.
		if (decay && (decayThread==null || !decayThread.isAlive())) {
			decayThread = new Thread(this, col1Name + ".deacyThread");
			decayThread.start();
		}
	}
	
	/** Gets the decay status. */
	public boolean getDecay() {
		return decay;
	}
	
	/** Gets the DECAY_TIME in milliseconds. */
	public int getDecayTime() {
		return DECAY_TIME;
	}
	
	/** Sets the DECAY_TIME in milliseconds. */
	public void setDecayTime(int time) {
		DECAY_TIME = time;
	}
	
	/** Gets the TOUCH_VALUE. */
	public int getTouchValue() {
		return TOUCH_VALUE;
	}
	
	/** Sets the TOUCH_VALUE. */
	public void setTouchValue(int value) {
		TOUCH_VALUE = value;
	}
	
	/** Sets the resort option on or off. */
	public void setResort(boolean enabled) {
		resort = enabled;
	}
	
	/** Gets the resort status. */
	public boolean getResort() {
		return resort;
	}
	
	/** Sets the currently tracking JSortTable. */
	public void setJSortTable(JSortTable jt) {
		myTable = jt;
	}
	
	/** Returns the JSortTable controlling this TableModel. */
	public JSortTable getJSortTable() {
		return myTable;
	}
	
	/** Tracks the row which was last clicked on. */
	public void lastClick(Point p) {
		lastRowOperation = myTable.rowAtPoint(p);
	}
	
	/** Searches for a matching SimpleLogEntry. */
	public int search(String url) {
		for (int i=0; i<urls.size(); i++) {
			SimpleLogEntry sle = (SimpleLogEntry)urls.get(i);
			if (url.equals(sle.getURL()))
				return i;
		}
		
		return -1;
	}
	
	/** Updates a URL with a new value. If none exists, creates. */
	public void update(String url) {
		// Shares the lock used by the decay thread, so searching, inserting and resorting cannot
		// interleave with a decay pass.
		synchronized (m_sortLock) {
			int index = search(url);
			if (index==-1) {
				// Without decay, counts are plain visit tallies starting at 1; with decay, a new
				// URL starts with TOUCH_VALUE so it outlasts several decay passes.
				int value = 1;
				if (decay) 
					value = TOUCH_VALUE;
					
				putValue(new SimpleLogEntry(url, value));
			}
			else {
				if (decay)
					((SimpleLogEntry)urls.get(index)).increment(TOUCH_VALUE);
				else
					((SimpleLogEntry)urls.get(index)).increment();
			}
			
			if (resort && myTable!=null) {
				// The new or incremented entry can change its position, so with auto-sort on the
				// list is sorted again by the column the table currently shows.
				sortColumn(myTable.getSortedColumnIndex(), myTable.isSortedColumnAscending());
			}
			fireTableChanged();
		}
	}
	
	/** Insert value into ArrayList. */
	private synchronized void putValue(SimpleLogEntry sle) {
		// Actually create the item
		urls.add(sle);
		// The method synchronizes on this object, not on m_sortLock, so on its own it does not
		// exclude the decay thread.
		fireTableChanged();
	}
	
	/** Clear the table. */
	public void clear() {
		synchronized (m_sortLock) {
			urls.clear();
			fireTableChanged();
		}
	}
	
	/** Return the count of items which would be removed with the given threshold. */
	public int checkRemoveWithCount(int threshold) {
		synchronized (m_sortLock) {
			// Uses the same <= threshold test as actuallyRemoveWithCount, so the count it returns
			// matches what that call would remove.
			int count = 0;
		
			for (int i=0; i<urls.size(); i++) {
				if (((SimpleLogEntry)urls.get(i)).getCount()<=threshold)
					count++;
			}
		
			return count;
		}
	}
	
	/** Remove all entries with a count less than or equal to the specified threshold. */
	public void actuallyRemoveWithCount(int threshold) {
		synchronized (m_sortLock) {
			for (int i=0; i<urls.size(); i++) {
				if (((SimpleLogEntry)urls.get(i)).getCount()<=threshold) {
					urls.remove(i);
					// Steps back after a removal so the element that shifted into slot i is examined
					// too.
					i--;
				}
			}
		
			fireTableChanged();
		}
	}
	
	/** Return the count of items which would be removed with the given regular expression. */
	public int checkRemoveWithRegularExpression(Pattern re) {
		synchronized (m_sortLock) {
			int count = 0;
		
			for (int i=0; i<urls.size(); i++) {
				Matcher m = re.matcher(((SimpleLogEntry)urls.get(i)).getURL());
				// find() matches anywhere in the URL, not the whole string.
				if (m.find())
					count++;
			}
		
			return count;
		}
	}

	/** Remove all items which have a match with the given regular expression. */
	public void actuallyRemoveWithRegularExpression(Pattern re) {
		synchronized (m_sortLock) {
			for (int i=0; i<urls.size(); i++) {
				Matcher m = re.matcher(((SimpleLogEntry)urls.get(i)).getURL());
				if (m.find()) {
					urls.remove(i);
					i--;
				}
			}
		
			fireTableChanged();
		}
	}

	/** The decay thread.  This decays the values and kills off those that become negative. */
	public void run() {
		try {
			// The loop ends once decay is turned off, but only after the current sleep finishes.
			while (decay) {
				synchronized (m_sortLock) {
					for (int i=0; i<urls.size(); i++) {
						((SimpleLogEntry)urls.get(i)).decay();
				
						// Entries are removed once their count goes below zero; a count of exactly
						// zero is kept.
						if (((SimpleLogEntry)urls.get(i)).getCount()<0) {
							urls.remove(i);
							i--;
						}
					}

					if (resort && myTable!=null)
						sortColumn(myTable.getSortedColumnIndex(), myTable.isSortedColumnAscending());

					fireTableChanged();
				}

				// The pause is counted from the end of one pass to the start of the next, so the
				// real period is the pass time plus DECAY_TIME.
				Thread.sleep(DECAY_TIME);
			}
		}
		catch (InterruptedException ie) {
			System.err.println("URLCounter: Interrupted in decay thread: " + ie);
			System.err.println("URLCounter: Decaying will now stop...");
		}
	}
	
	/** 
	 * Handles the popup menu commands.
	 */
	public void actionPerformed(ActionEvent ae) {
		String command = ae.getActionCommand();
		Object source = ae.getSource();
		
		System.out.println("Got event command \"" + command + "\" from event: " + ae);
		
		if ("Decay".equals(command)) {
			JCheckBoxMenuItem mi = (JCheckBoxMenuItem)source;
			setDecay(mi.isSelected());
		}
		else if ("Auto-sort".equals(command)) {
			JCheckBoxMenuItem mi = (JCheckBoxMenuItem)source;
			setResort(mi.isSelected());
		}
		else if ("Decay options...".equals(command)) {
			options.show();
		}
		else if ("Remove Entry".equals(command)) {
			// Removes the row that was under the mouse when the popup opened, recorded by lastClick.
			synchronized (m_sortLock) {
				urls.remove(lastRowOperation);
				fireTableChanged();
			}
		}
	}

	//------ The following are all TableModel methods -------//
	/** Notifies all listeners that the table has changed. */
	protected void fireTableChanged() {
		// Create the event
		TableModelEvent tableEvent = null;
		
		// Guaranteed to return a non-null array
		Object[] tempListeners = listeners.getListenerList();

		// Process the listeners last to first, notifying those
		// that are interested in this event
		for (int i = tempListeners.length-2; i>=0; i-=2) {
			// EventListenerList stores entries as class/listener pairs, so even indices hold the
			// type and the listener follows it.
			if (tempListeners[i] == TableModelListener.class) {
				// Creates the event only once, and only if there is at least one table listener.
				if (tableEvent == null)
					tableEvent = new TableModelEvent(this);
				((TableModelListener)tempListeners[i+1]).tableChanged(tableEvent);
			}
		}
	}
	
	/** See TableModel interface. */
	public void addTableModelListener(TableModelListener l) {
		listeners.add(TableModelListener.class, l);
	}

	/** See TableModel interface. */
	public Class getColumnClass(int columnIndex) {
		if (columnIndex==0) return String.class;
		return Integer.class;
	}
	
	/** See TableModel interface. */
	public int getColumnCount() { return 2; }

	/** See TableModel interface. */
	public String getColumnName(int columnIndex) {
		if (columnIndex==0) return col1Name;
		return "Count";
	}
	
	/** See TableModel interface. */
	public int getRowCount() { return urls.size(); }
	
	/** See TableModel interface. */
	public Object getValueAt(int rowIndex, int columnIndex) {
		// rowIndex indexes the current list order, which sorting and removals change.
		if (columnIndex==0) return ((SimpleLogEntry)urls.get(rowIndex)).getURL();
		return new Integer(((SimpleLogEntry)urls.get(rowIndex)).getCount());
	}
	
	/** See TableModel interface. */
	public boolean isCellEditable(int rowIndex, int columnIndex) { return false; }
	
	/** See TableModel interface. */
	public void removeTableModelListener(TableModelListener l) {
		listeners.remove(TableModelListener.class, l);
	}

	/** See TableModel interface. */
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) { }


	/** See SortTableModel interface. */
	public boolean isSortable(int col) {
		return true;
	}


	/** See SortTableModel interface. */
	public void sortColumn(int col, boolean ascending) {
		synchronized (m_sortLock) {
			// Any column other than 0 or 1 leaves the order unchanged.
			if (col==0 && ascending) java.util.Collections.sort(urls, urlAscendSorter);
			else if (col==0 && !ascending) java.util.Collections.sort(urls, urlDescendSorter);
			else if (col==1 && ascending) java.util.Collections.sort(urls, countAscendSorter);
			else if (col==1 && !ascending) java.util.Collections.sort(urls, countDescendSorter);
		}
	}

	/** Class for sorting the urlColumn ascending. */
	public class URLSorterAscending implements Comparator {
		public int compare(Object o1, Object o2) {
			// Entries of other types compare as equal, so the sort does not move them.
			if (!(o1 instanceof SimpleLogEntry) || !(o2 instanceof SimpleLogEntry)) return 0;
			return ((SimpleLogEntry)o1).getURL().compareTo(((SimpleLogEntry)o2).getURL());
		}
	}

	/** Class for sorting the urlColumn descending. */
	public class URLSorterDesceding implements Comparator {
		public int compare(Object o1, Object o2) {
			if (!(o1 instanceof SimpleLogEntry) || !(o2 instanceof SimpleLogEntry)) return 0;
			return ((SimpleLogEntry)o2).getURL().compareTo(((SimpleLogEntry)o1).getURL());
		}
	}
	
	/** Class for sorting the count column ascending.  This sorts by number of counts,
	 * but if any are equal then it does a string compare. */
	public class CountSorterAscending implements Comparator {
		public int compare(Object o1, Object o2) {
			if (!(o1 instanceof SimpleLogEntry) || !(o2 instanceof SimpleLogEntry)) return 0;

			// Count is greatest first, then by URL
			int c1 = ((SimpleLogEntry)o1).getCount();
			int c2 = ((SimpleLogEntry)o2).getCount();
			
			// Equal counts fall back to URL order, so entries with the same count always come out
			// in the same order.
			if (c1==c2)
				return ((SimpleLogEntry)o1).getURL().compareTo(((SimpleLogEntry)o2).getURL());
			// The higher count sorts first, so this "ascending" order lists the largest counts at
			// the top.
			if (c1>c2)
				return -1;
			return 1;
		}
	}

	/** Class for sorting the count column descending.  This sorts by number of counts,
	 * but if any are equal then it does a string compare. */
	public class CountSorterDesceding implements Comparator {
		public int compare(Object o1, Object o2) {
			if (!(o1 instanceof SimpleLogEntry) || !(o2 instanceof SimpleLogEntry)) return 0;

			// Count is smallest first, then by URL in reverse order
			int c1 = ((SimpleLogEntry)o1).getCount();
			int c2 = ((SimpleLogEntry)o2).getCount();
			
			if (c1==c2)
				return ((SimpleLogEntry)o2).getURL().compareTo(((SimpleLogEntry)o1).getURL());
			// Lower counts come first here, the reverse of CountSorterAscending.
			if (c1>c2)
				return 1;
			return -1;
		}
	}
	
	/** Dialog for the decay options. */
	private static class URLCounterOptions extends JDialog implements ActionListener {
		// Link to the URLCounter
		private final URLCounter owner;
		
		/** Constructor. */
		public URLCounterOptions(URLCounter owner) {
			// A modal dialog with no parent frame; show() blocks until it is hidden.
			super((JFrame)null, "Decay Options...", true);
			
			this.owner = owner;
			getContentPane().setLayout(new BorderLayout());
			JPanel temp = new JPanel();
			
			// The cancel and ok buttons
			JButton b = new JButton("Cancel");
			b.addActionListener(this);
			temp.add(b);
			b = new JButton("OK");
			b.addActionListener(this);
			temp.add(b);
			getContentPane().add(temp, BorderLayout.SOUTH);
			
			// The option fields
			Box vBox = new Box(BoxLayout.Y_AXIS);
			Box hBox = new Box(BoxLayout.X_AXIS);
			JLabel l = new JLabel("Decay time:");
			l.setToolTipText("<HTML>Set how frequently all URLs will be decayed.  After one pass through the URLs, <code>Decay time" +
				"</code> milliseconds will elapse before starting again.</HTML>");
			hBox.add(l);
			
			decayTime = new JTextField(owner.props.getProperty("DECAY_TIME", "2000"), 10);
			hBox.add(decayTime);
			
			vBox.add(hBox);
			hBox = new Box(BoxLayout.X_AXIS);
			
			l = new JLabel("Touch value:");
			l.setToolTipText("<HTML>When a URL is visited, <code>Touch value</code> is added to the count" +
				" for that URL.</HTML>");
			hBox.add(l);
			
			touchValue = new JTextField(owner.props.getProperty("TOUCH_VALUE", "10000"), 10);
			hBox.add(touchValue);
			
			vBox.add(hBox);
			
			l = new JLabel("Decay equation:");
			l.setToolTipText("<HTML>Every time a URL is decayed, the count is reduced by <code>Decay equation</code>." +
				"  In the equation, the variable <code>decayCount</code> takes the value of the number of times that the " +
				"URL has been decayed.  When a URL is visited again, <code>decayCount</code> is reset to 1.  Any valid Java equation" +
				" should work fine.</HTML>");
			vBox.add(l);
			
			decayEquation = new JTextArea(owner.props.getProperty("decayEquation", "10*decayCount"), 3, 20);
			vBox.add(decayEquation);
			
			getContentPane().add(vBox);
			pack();
		}
		
		/** The decayTime in milliseconds. */
		JTextField decayTime;
		
		/** The amount of credit on a visit. */
		JTextField touchValue;
		
		/** The Java expression for decays. */
		JTextArea decayEquation;

		/** What do we do when we get an action? */
		public void actionPerformed(ActionEvent ae) {
			String command = ae.getActionCommand();
			
			if ("Cancel".equals(command)) {
				decayTime.setText(""+owner.DECAY_TIME);
				touchValue.setText(""+owner.TOUCH_VALUE);
				decayEquation.setText(owner.props.getProperty("decayEquation", "10*decayCount"));
				hide();
			}
			else if ("OK".equals(command)) {
				try {
					// The values are applied in order, so a bad touch value or equation leaves the
					// new decay time already set on the owner and in the properties.
					owner.DECAY_TIME = Integer.parseInt(decayTime.getText());
					owner.props.setProperty("DECAY_TIME", "" + owner.DECAY_TIME);
					owner.TOUCH_VALUE = Integer.parseInt(touchValue.getText());
					owner.props.setProperty("TOUCH_VALUE", "" + owner.TOUCH_VALUE);
					// The properties keep the new equation only after it compiles, so a rejected
					// equation is never saved.
					SimpleLogEntry.setDecayEquation(decayEquation.getText());
					owner.props.setProperty("decayEquation", decayEquation.getText());
					FileOutputStream fos = new FileOutputStream(System.getProperty("user.home") + File.separator + "LogTracker.props");
					owner.props.store(fos, "LogTracker Settings.");
					System.out.println("Saved out " + System.getProperty("user.home") + 
						File.separator + "LogTracker.props");
					// The stream is closed only on success; if store throws an IOException, it
					// stays open and the dialog stays visible.
					fos.close();
					hide();
				}
				catch (NumberFormatException nfe) {
					JOptionPane.showMessageDialog(this, "Can't parse number: " + nfe, "Not a number!", JOptionPane.ERROR_MESSAGE);
				}
				catch (FileNotFoundException fnf) {
					JOptionPane.showMessageDialog(this, "Couldn't save preferences: " + fnf, "Could not save", JOptionPane.ERROR_MESSAGE);
					hide();
				}
				catch (IOException ioe) {
					System.err.println("Error writing properties: " + ioe);
				}
				catch (CompilationException ce) {
					JOptionPane.showMessageDialog(this, "Couldn't compile: " + ce, "Bad Equation!", JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}

}
