/*
 * Plays a minesweeper game through its Swing interface and checks the results. Each test builds a
 * Field, or calls main, and clicks cells by passing a made-up MouseEvent straight to
 * Cell.mouseClicked. It reads state back from button icon names, the counter label in the frame's
 * north slot, and each cell's type. The helpers find the frame through the button of cell (0,0),
 * walk the grid column by column, and recount mines from positions as an independent check.
 * Dialogs and the win path run on the event thread, so flush waits for the queued events to
 * finish.
 */
package jaldario;

import static org.junit.Assert.*;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * The jobs of the game, played through Cell.mouseClicked and the menu of the window that Field opens.
 */
public class FieldTest {
	/**
	 * click puts one of these masks in the event's modifiers, which is the only thing that tells
	 * the buttons apart, since every event uses position 0,0 and a click count of 1.
	 */
	static final int LEFT = InputEvent.BUTTON1_MASK, MIDDLE = InputEvent.BUTTON2_MASK, RIGHT = InputEvent.BUTTON3_MASK;

	@After
	public void closeWindows() {
		// Later scans of Window.getWindows only look at visible windows, so disposing everything
		// here keeps one test's frames and dialogs from being seen by the next.
		for (Window w : Window.getWindows()) w.dispose();
	}

	static void click(Cell cell, int mask) {
		// The cell is called directly as the listener, with its button as the event source, so the
		// button's own event dispatch is not involved.
		cell.mouseClicked(new MouseEvent(cell.getButton(), MouseEvent.MOUSE_CLICKED, 0, mask, 0, 0, 1, false));
	}

	static String icon(Cell cell) {
		// Keeps the text after the last '/', so a description ending "/free1.gif" gives
		// "free1.gif"; a description with no slash comes back whole, because lastIndexOf gives -1
		// and substring(0) returns the full string.
		String url = ((ImageIcon) cell.getButton().getIcon()).getDescription();
		return url.substring(url.lastIndexOf('/') + 1);
	}

	static JFrame frame(Field field) {
		return (JFrame) SwingUtilities.getWindowAncestor(field.getCellAt(new Point(0, 0)).getButton());
	}

	static String counter(Field field) {
		Container pane = frame(field).getContentPane();
		// The mine counter is the JLabel in the NORTH slot of the content pane's BorderLayout; the
		// casts fail if that layout changes.
		return ((JLabel) ((BorderLayout) pane.getLayout()).getLayoutComponent(pane, BorderLayout.NORTH)).getText();
	}

	static List<Cell> cells(Field field) {
		List<Cell> cells = new ArrayList<Cell>();
		// Runs x in the outer loop and y in the inner one, so first() returns the first match in
		// column-major order.
		for (int x = 0; x < field.getWidth(); x++)
			for (int y = 0; y < field.getHeight(); y++)
				cells.add(field.getCellAt(new Point(x, y)));
		return cells;
	}

	static List<Cell> neighbours(Cell cell) {
		List<Cell> near = new ArrayList<Cell>();
		for (Cell other : cells(cell.field))
			if (other != cell && Math.abs(other.position.x - cell.position.x) <= 1 && Math.abs(other.position.y - cell.position.y) <= 1)
				near.add(other);
		return near;
	}

	/**
	 * This count comes from cell positions alone, so it can check the counts the Field stored when
	 * it built each cell.
	 */
	static int minesNear(Cell cell) {
		int mines = 0;
		for (Cell other : neighbours(cell))
			if (other instanceof Mine) mines++;
		return mines;
	}

	static int count(Field field, boolean known) {
		int n = 0;
		for (Cell cell : cells(field))
			if (known ? cell.isKnown() : cell.isMineMarked()) n++;
		return n;
	}

	/**
	 * A Mine matches whatever minesNear is, which is why callers pass 0 for Mine. If the random
	 * deal has no such cell, this fails the test instead of returning null.
	 */
	static <T> T first(Field field, Class<T> type, int minesNear) {
		for (Cell cell : cells(field))
			if (type.isInstance(cell) && (cell instanceof Mine || minesNear(cell) == minesNear)) return type.cast(cell);
		throw new AssertionError("no " + type.getSimpleName() + " with " + minesNear + " mines near");
	}

	static <T extends Component> List<T> find(Container container, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component c : container.getComponents()) {
			if (type.isInstance(c)) found.add(type.cast(c));
			// Every Component that is a Container is searched, depth first; a match that is also a
			// container is listed before its own matches.
			if (c instanceof Container) found.addAll(find((Container) c, type));
		}
		return found;
	}

	static JMenuItem menu(MenuElement parent, String text) {
		for (MenuElement e : parent.getSubElements()) {
			// Checks each element's text before going into its submenu and returns the first exact
			// match; it returns null when nothing matches.
			if (e instanceof JMenuItem && ((JMenuItem) e).getText().equals(text)) return (JMenuItem) e;
			JMenuItem item = menu(e, text);
			if (item != null) return item;
		}
		return null;
	}

	static JFrame configure(Field field) {
		// doClick runs the item's listeners at once, so the Configuration frame must already be
		// visible when it returns.
		menu(frame(field).getJMenuBar(), "Configure").doClick();
		for (Window w : Window.getWindows())
			if (w.isVisible() && w instanceof JFrame && ((JFrame) w).getTitle().equals("Configuration")) return (JFrame) w;
		throw new AssertionError("no Configuration window");
	}

	static void flush() throws Exception {
		// invokeAndWait on an empty task returns only after every event queued before it has run;
		// it must be called from outside the event thread.
		SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });
	}

	static JDialog visibleDialog() {
		for (Window w : Window.getWindows())
			if (w.isVisible() && w instanceof JDialog) return (JDialog) w;
		return null;
	}

	/**
	 * Reveals the numbers that no cascade reaches, then the cascade from a square with no mine near.
	 */
	static void revealAllByCascade(Field field) {
		for (Cell cell : cells(field)) {
			// A mine counts as reached, so it is never clicked. A safe cell with no NoMineNear
			// neighbour is outside every cascade, so it is revealed by its own click.
			boolean reached = cell instanceof Mine;
			for (Cell near : neighbours(cell))
				reached |= near instanceof NoMineNear;
			if (!reached) click(cell, LEFT);
		}
		click(first(field, NoMineNear.class, 0), LEFT);
	}

	@Test
	public void mainOpensTwentyByTwentyUnknownGridWithFortyMines() throws Exception {
		Field.main(new String[0]);
		JFrame frame = null;
		for (Window w : Window.getWindows())
			if (w.isVisible()) frame = (JFrame) w;
		Container pane = frame.getContentPane();
		// The grid sits in the SOUTH slot and holds one button per cell: 20 × 20 = 400.
		Container grid = (Container) ((BorderLayout) pane.getLayout()).getLayoutComponent(pane, BorderLayout.SOUTH);
		assertEquals(400, grid.getComponentCount());
		MouseListener[] listeners = ((JButton) grid.getComponent(0)).getMouseListeners();
		// The Cell is expected to be the last mouse listener on its button, after the listeners
		// Swing adds itself; its field gives the test access to the game.
		Field field = ((Cell) listeners[listeners.length - 1]).field;
		assertEquals(20, field.getWidth());
		assertEquals("40", counter(field));
		int mines = 0;
		for (Cell cell : cells(field)) {
			assertEquals("unknown.gif", icon(cell));
			if (cell instanceof Mine) mines++;
		}
		assertEquals(40, mines);
	}

	@Test
	public void leftClickShowsCountAndCascadesOverRegionWithoutMarkedCells() {
		Field field = new Field(20, 20, 40);
		// every safe cell is built for the mines around it: 0 cascades, 1..8 shows its count
		for (Cell cell : cells(field))
			if (!(cell instanceof Mine)) {
				assertEquals(minesNear(cell) == 0, cell instanceof NoMineNear);
				assertEquals(minesNear(cell), ((EmptyCell) cell).nbOfMinedNeighbours);
			}
		EmptyCell number = first(field, EmptyCell.class, 1);
		click(number, LEFT);
		// A second left click on a cell that is already shown must change nothing, so the known
		// count stays 1.
		click(number, LEFT);
		assertEquals("free1.gif", icon(number));
		assertEquals(1, count(field, true));

		NoMineNear zero = first(field, NoMineNear.class, 0);
		Cell marked = null;
		// Marks the last unknown neighbour of the zero cell; the cascade must stop at that mark,
		// so the cell stays unknown and shows marked.gif.
		for (Cell near : neighbours(zero))
			if (!near.isKnown()) marked = near;
		click(marked, RIGHT);
		click(zero, LEFT);
		assertFalse(marked.isKnown());
		assertEquals("marked.gif", icon(marked));
		for (Cell cell : cells(field)) {
			assertFalse(cell instanceof Mine && cell.isKnown());
			if (cell instanceof NoMineNear && cell.isKnown())
				for (Cell near : neighbours(cell))
					assertTrue(near == marked || near.isKnown());
			// A revealed cell shows "free" plus its mine count, for example free0.gif for a
			// cascaded zero.
			if (cell.isKnown()) assertEquals("free" + minesNear(cell) + ".gif", icon(cell));
		}
	}

	@Test
	public void rightClickMarksAndUnmarksUnknownCellsOnly() {
		Field field = new Field(20, 20, 40);
		Cell cell = first(field, Mine.class, 0);
		click(cell, RIGHT);
		assertTrue(cell.isMineMarked());
		assertEquals("marked.gif", icon(cell));
		assertEquals("39", counter(field));
		// A left click on a marked cell must not reveal it, so hitting the marked mine does not
		// lose the game.
		click(cell, LEFT);
		assertFalse(cell.isKnown());
		click(cell, RIGHT);
		assertFalse(cell.isMineMarked());
		assertEquals("unknown.gif", icon(cell));
		assertEquals("40", counter(field));

		Cell known = first(field, EmptyCell.class, 1);
		click(known, LEFT);
		click(known, RIGHT);
		assertFalse(known.isMineMarked());
		assertEquals("40", counter(field));
	}

	@Test
	public void middleClickRevealsUnmarkedNeighboursOnceMarksMatchTheCount() {
		Field field = new Field(8, 8, 2);
		EmptyCell number = first(field, EmptyCell.class, 1);
		// On an unknown cell a middle click does nothing. On a shown 1 with no marks around it, it
		// must not reveal the neighbours either.
		click(number, MIDDLE);
		assertEquals(0, count(field, true));
		click(number, LEFT);
		click(number, MIDDLE);
		assertEquals(1, count(field, true));
		Cell mine = first(field, Mine.class, 0);
		// The variable starts as any mine and is replaced by the one neighbouring mine, since this
		// number has exactly one mine near.
		for (Cell near : neighbours(number))
			if (near instanceof Mine) mine = near;
		click(mine, RIGHT);
		click(number, MIDDLE);
		for (Cell near : neighbours(number))
			assertEquals(near != mine, near.isKnown());
	}

	@Test
	public void leftClickOnMineShowsWrongThereAndEveryOtherCellsIcon() {
		Field field = new Field(10, 10, 10);
		Mine hit = first(field, Mine.class, 0);
		click(hit, LEFT);
		assertEquals("wrong.gif", icon(hit));
		for (Cell cell : cells(field))
			if (cell != hit) assertEquals(cell instanceof Mine ? "mine.gif" : "free" + minesNear(cell) + ".gif", icon(cell));
	}

	@Test
	public void winOnlyWithAllMinesMarkedAndYesAfterCascadeStartsFreshGame() throws Exception {
		Field wrongMark = new Field(6, 6, 1);
		click(first(wrongMark, Mine.class, 0), RIGHT);
		// The mine is marked, but so is a wrong cell, so the left clicks reveal 36 − 2 = 34 cells
		// and no win dialog appears.
		click(first(wrongMark, NoMineNear.class, 0), RIGHT);
		for (Cell cell : cells(wrongMark))
			if (!cell.isKnown() && !cell.isMineMarked()) click(cell, LEFT);
		flush();
		assertEquals(34, count(wrongMark, true));
		assertNull(visibleDialog());

		final Field field = new Field(6, 6, 1);
		click(first(field, Mine.class, 0), RIGHT);
		// The win dialog is modal and would block whoever opens it, so the reveal runs on the
		// event thread while this thread polls for up to 200 × 50 ms.
		SwingUtilities.invokeLater(new Runnable() { public void run() { revealAllByCascade(field); } });
		JDialog dialog = null;
		for (int i = 0; dialog == null && i < 200; i++) {
			Thread.sleep(50);
			dialog = visibleDialog();
		}
		assertEquals("Won !", dialog.getTitle());
		// JOptionPane clears its value when its componentShown event is handled: answer after it
		Thread.sleep(200);
		flush();
		// Setting the pane's value to YES closes the dialog; the game must restart at the same 6 ×
		// 6 size, with nothing known and the counter back at 1.
		find(dialog.getContentPane(), JOptionPane.class).get(0).setValue(JOptionPane.YES_OPTION);
		flush();
		assertEquals(36, cells(field).size());
		assertEquals(0, count(field, true));
		assertEquals("1", counter(field));
	}

	@Test
	public void restartDealsNewGridOfSameSize() {
		Field field = new Field(12, 9, 10);
		Cell old = field.getCellAt(new Point(0, 0));
		click(first(field, Mine.class, 0), RIGHT);
		click(first(field, EmptyCell.class, 1), LEFT);
		menu(frame(field).getJMenuBar(), "Restart").doClick();
		// Restart builds new Cell objects, 12 × 9 = 108 of them, with no known or marked cell and
		// the counter back at 10.
		assertNotSame(old, field.getCellAt(new Point(0, 0)));
		assertEquals(108, cells(field).size());
		assertEquals(0, count(field, true) + count(field, false));
		assertEquals("10", counter(field));
	}

	@Test(timeout = 20000)
	public void configureAppliesParsedValuesWithDefaultsAndClosingChangesNothing() {
		Field field = new Field(20, 20, 40);
		JFrame conf = configure(field);
		// The game frame stays disabled while the configuration window is open.
		assertFalse(frame(field).isEnabled());
		List<JTextField> inputs = find(conf.getContentPane(), JTextField.class);
		assertEquals("20", inputs.get(0).getText());
		assertEquals("40", inputs.get(2).getText());
		inputs.get(0).setText("7");
		// "seven" cannot be parsed, so the height stays 20. The 999 mines are cut down to 140,
		// which equals 7 × 20 cells.
		inputs.get(1).setText("seven");
		inputs.get(2).setText("999");
		find(conf.getContentPane(), JButton.class).get(0).doClick();
		assertEquals(7, field.getWidth());
		assertEquals(20, field.getHeight());
		assertEquals("140", counter(field));
		assertTrue(frame(field).isEnabled());

		conf = configure(field);
		find(conf.getContentPane(), JTextField.class).get(0).setText("9");
		// Closing the window applies nothing, so the width stays 7, and the game frame is enabled
		// again.
		conf.dispatchEvent(new WindowEvent(conf, WindowEvent.WINDOW_CLOSING));
		assertFalse(conf.isVisible());
		assertEquals(7, field.getWidth());
		assertTrue(frame(field).isEnabled());
	}

	@Test
	public void quitMenuAndClosingWindowExit() {
		Field field = new Field(5, 5, 1);
		final List<Integer> exits = new ArrayList<Integer>();
		// This security manager records each exit status and throws so that the test JVM keeps
		// running. It allows every other permission and is removed in the finally block. Both Quit
		// and closing the window must exit with status 0.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {}
			public void checkExit(int status) {
				exits.add(status);
				throw new SecurityException("exit");
			}
		});
		try {
			try {
				menu(frame(field).getJMenuBar(), "Quit").doClick();
			} catch (SecurityException expected) {}
			try {
				frame(field).dispatchEvent(new WindowEvent(frame(field), WindowEvent.WINDOW_CLOSING));
			} catch (SecurityException expected) {}
		} finally {
			System.setSecurityManager(null);
		}
		assertEquals(List.of(0, 0), exits);
	}
}
