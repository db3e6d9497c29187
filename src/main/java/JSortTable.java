import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;

/**
 * A JTable over a SortTableModel.  Clicking a column header sorts by that column.
 */
public class JSortTable extends JTable {
	/** The column last sorted, -1 until a header is clicked. */
	int sortedColumnIndex = -1;

	/** Is the sorted column in ascending order? */
	boolean sortedColumnAscending = true;

	/** A header click sorts ascending first, then the other way on each further click. */
	public JSortTable(SortTableModel model) {
		super(model);
		getTableHeader().addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent me) {
				// columnAtPoint gives a view index; mapping it to the model keeps sorting on the
				// right data after columns are dragged. A click outside any column gives -1.
				int col = convertColumnIndexToModel(getTableHeader().columnAtPoint(me.getPoint()));
				SortTableModel sortModel = (SortTableModel)getModel();
				if (col==-1 || !sortModel.isSortable(col))
					return;
				// A different column starts ascending; the same column again flips direction.
				sortedColumnAscending = col!=sortedColumnIndex || !sortedColumnAscending;
				sortedColumnIndex = col;
				sortModel.sortColumn(col, sortedColumnAscending);
				// A whole-table event, since sorting may move every row.
				tableChanged(new TableModelEvent(sortModel));
			}
		});
	}

	/** Returns the sorted column's model index, or -1. */
	public int getSortedColumnIndex() {
		return sortedColumnIndex;
	}

	/** Returns true if the sorted column is in ascending order. */
	public boolean isSortedColumnAscending() {
		return sortedColumnAscending;
	}
}
