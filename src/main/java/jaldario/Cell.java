package jaldario;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * Base of every square in the grid; each Cell listens to the mouse events of its own button.
 */
public abstract class Cell extends MouseAdapter {
	/**
	 * The cell's button
	 */
	protected JButton button;
	/**
	 * The path to the iconWhenKnown for the current Cell
	 */
	protected String iconWhenKnown;
	/**
	 * Where to find the marked icon
	 */
	protected String markedIcon = "/icons/marked.gif";

	/**
	 * is the Cell already known
	 */
	protected boolean known = false;
	public static final int SIZE = 20;
	/**
	 * A Reference on the Field, to call it properly if the Cell is a Mine
	 */
	protected Field field;

	/**
	 * The position of the cell in the field
	 */
	protected Point position;

	/**
	 * Whether the current Cell has been marked as a potential mine.
	 */
	private boolean mineMarked = false;

	/**
	 * Every cell starts with the unknown icon; the revealed icon is only shown by changeIcon().
	 */
	public Cell(Field field, Point position) {
		this.field = field;
		this.position = position;
		button = new JButton();
		button.setIcon(new ImageIcon(getClass().getResource("/icons/unknown.gif")));
		button.setSize(Cell.SIZE, Cell.SIZE);
		button.setPreferredSize(new Dimension(Cell.SIZE, Cell.SIZE));
		button.addMouseListener(this);
	}
	/**
	 * The icon name is resolved under /icons/, e.g. "free3.gif" becomes "/icons/free3.gif".
	 */
	public Cell(Field field,Point position,String iconWhenKnown) {
		this(field,position);
		setIconWhenKnown("/icons/"+iconWhenKnown);
	}
	/**
	 * Return the Button associated to this cell
	 * @return JButton
	 */

	public JButton getButton() {
		return button;
	}
	/**
	 * Return if the current cell has been already discovered or not.
	 * @return true if it has been discovered.
	 */
	public boolean isKnown() {
		return known;
	}
	/**
	 * Return if the current Cell has been already marked as a potential mine or not.
	 * @return true if it has been marked.
	 */
	public boolean isMineMarked() {
		return mineMarked;
	}
	/**
	 * Change current icon, in order to discover a cell, or when the game has been lost
	 *
	 */
	public void changeIcon() {
		button.setIcon(new ImageIcon(getClass().getResource(iconWhenKnown)));
	}

	/**
	 * The Cell is known ! Change its Icon, and call the method Field to notify it.<br>
	 * Mine and NoMineNear override it
	 */
	protected void discover() {
		// known is set before field.oneMoreKnown(), which may call checkEnd() (gameWon() follows the click);
		// NoMineNear also relies on it being set before its neighbours are revealed, so the
		// recursion never comes back to this cell.
		known = true;
		changeIcon();
		field.oneMoreKnown();
	}

	protected void setIconWhenKnown(String iconWhenKnown) {
		this.iconWhenKnown = iconWhenKnown;
	}
	/**
	 * Action performed on a middle-button click.
	 */
	protected abstract void button2Clicked();
	/**
	 * This given function can be replace by a set of other functions, for each mouseButton.<br>
	 * The leftButton discovers the cell unless it is marked, the MiddleButton calls button2Clicked(),
	 * and the rightButton marks or unmarks the cell as a potential mine.
	 */

	public void mouseClicked(MouseEvent e) {
		int modif = e.getModifiers();
		if ((modif & MouseEvent.BUTTON2_MASK) != 0) {
			button2Clicked();
		}
		else
		if (((modif & MouseEvent.BUTTON1_MASK) != 0) && (!known) && (!mineMarked)) {
			discover();
		}
		else
		if (((modif & MouseEvent.BUTTON3_MASK) != 0) && (!known)) {
			if (!mineMarked) {
				button.setIcon(new ImageIcon(getClass().getResource(markedIcon)));
				field.oneMoreMarked();
			}
			else {
				button.setIcon(new ImageIcon(getClass().getResource("/icons/unknown.gif")));
				field.oneLessMarked();
			}
			// The flag flips after the counter update, so each mark is matched by exactly one
			// oneMoreMarked() or oneLessMarked() call.
			mineMarked = !mineMarked;
		}
	}
}
