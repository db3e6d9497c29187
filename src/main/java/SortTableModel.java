import javax.swing.table.TableModel;

/** 
 * This modifies the TableModel interface to have ability to sort its columns.
 */
public interface SortTableModel extends TableModel
{
	/** Return true if this column will sort. */
	public boolean isSortable(int col);
	
	/** Sort the model with respect to the specified column. */
	public void sortColumn(int col, boolean ascending);
}
