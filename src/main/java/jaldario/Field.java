package jaldario;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class Field {
	public static final String FIGPATH = "/icons/";
	/**
	 * width (number of Cells on x axis)
	 * height (number of Cells on y axis)
	 * nbOfMines
	 * Representing the width and the height of the field,
	 * and the number of mines in the current field
	 */
	private int width = 20;
	private int height = 20;
	private int nbOfMines = 40;

	/**
	 * number of Marked Cells by user.<br>
	 * player win if nbMarked == nbOfMines and nbKnown + nbMarked == width*height
	 */
	private int nbMarked;

	/**
	 * number of Known Cells.<br>
	 * player win if nbMarked == nbOfMines and nbKnown + nbMarked == width*height
	 */
	private int nbKnown;

	/**
	 * the Array containing all the Cells of the current Field.
	 */
	private Cell[][] cells;
	/**
	 * The Current Frame.
	 */
	private JFrame frame;

	/**
	 * A JLabel to indicate that there are nbOfMines-nbMarked mines left to find
	 */
	private JLabel mineLeft = new JLabel();

	/**
	 * The JPanel holding the buttons of all the Cells belonging to the Field
	 */
	private JPanel minesPanel;

	public Field(int width, int height, int nbOfMines) {
		this.width = width;
		this.height = height;
		this.nbOfMines = nbOfMines;
		initFrame();
		initField();
		frame.setVisible(true);
	}

	/**
	 * (Re)Initialize all the fields, (width*height Cells, number of Mined Cells)
	 */
	private void initField() {
		cells = new Cell[width][height];
		int[][] nbOfMinedNeighbours = new int[width][height];

		// Mines are drawn until nbOfMines distinct cells hold -1; a repeat draw does not count, so
		// nbOfMines is kept within 0..width*height for the loop to end.
		nbOfMines = Math.max(0, Math.min(nbOfMines, width*height));
		for (int mine = nbOfMines; mine > 0;) {
			int alea = (int) (Math.random()*width*height);
			// alea runs over 0..width*height-1; e.g. height 20 and alea 47 gives x 2, y 7.
			int x = alea / height;
			int y = alea % height;

			if (nbOfMinedNeighbours[x][y] != -1) {
				nbOfMinedNeighbours[x][y] = -1;
				mine--;
				// Each neighbour that is not a mine gains one; -1 entries are kept so that mines
				// stay recognisable in the switch below.
				for (int i=-1; i<=1; i++)
					for (int j=-1; j<=1; j++)
						if ((x + i >= 0) && (x + i < width) && (y + j >= 0) &&
							(y + j < height) && (nbOfMinedNeighbours[x+i][y+j] != -1))
							nbOfMinedNeighbours[x+i][y+j]++;
			}
		}
		// -1 becomes a Mine, 0 a NoMineNear that reveals in cascade, and 1..8 an EmptyCell showing
		// its count.
		for (int i=0; i<width; i++)
			for (int j=0; j<height; j++)
				switch (nbOfMinedNeighbours[i][j]) {
					case -1 : cells[i][j] = new Mine(this,new Point(i,j));break;
					case 0  : cells[i][j] = new NoMineNear(this, new Point(i,j));break;
					default : cells[i][j] = new EmptyCell(this,new Point(i,j),nbOfMinedNeighbours[i][j]);break;
				}
		// Counters are reset on every restart or reconfiguration, because checkEnd() compares them
		// with the new size.
		nbMarked = 0;
		nbKnown = 0;
		mineLeft.setText(""+nbOfMines);
		// The frame is made resizable only while pack() resizes it to the new grid, then locked
		// again.
		frame.setResizable(true);
		initMinesPanel();
		frame.pack();
		frame.setResizable(false);
		frame.validate();
	}

	private void initFrame() {
		frame = new JFrame("D\ufffdmineur");
		JPanel framePanel = new JPanel(new BorderLayout());
		frame.setContentPane(framePanel);
		frame.setLocation(200,200);
		initMenu();
		minesPanel = new JPanel();
		framePanel.add(minesPanel, BorderLayout.SOUTH);

		mineLeft.setHorizontalAlignment(SwingConstants.CENTER);
		framePanel.add(mineLeft, BorderLayout.NORTH);

		frame.addWindowListener(new MyClosingWindowAdapter());
	}

	private void initMinesPanel() {
		// The old panel is removed before its replacement is added, so the SOUTH slot holds only
		// the current grid.
		frame.getContentPane().remove(minesPanel);
		// GridLayout takes rows first, so x indexes rows here: the row count is width and each row
		// has height buttons.
		minesPanel = new JPanel(new GridLayout(width,height));
		for (int i=0; i<width; i++)
			for (int j=0; j<height; j++)
				minesPanel.add(cells[i][j].getButton());
		frame.getContentPane().add(minesPanel, BorderLayout.SOUTH);
	}
	private void initMenu() {
		JMenu game = new JMenu("Game");
		JMenuItem restart = new JMenuItem("Restart");

		restart.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				initField();
			}
		});
		JMenuItem configure = new JMenuItem("Configure");
		configure.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new ConfigureFrame();
			}
		});
		game.add(restart);
		game.add(configure);

		JMenuItem quit = new JMenuItem("Quit");

		quit.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				System.exit(0);
			}
		});
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(game);
		menuBar.add(quit);
		frame.setJMenuBar(menuBar);
	}
	public int getWidth() {
		return width;
	}
	public int getHeight() {
		return height;
	}
	public Cell getCellAt(Point p) {
		return cells[(int)p.getX()][(int)p.getY()];
	}

	/**
	 * One More Cell has been marked as a potential mine<br>
	 * Update mineLeft(Display how many Mines left)<br>
	 * Check if the user Won.
	 */
	public void oneMoreMarked() {
		nbMarked++;
		mineLeft.setText((nbOfMines-nbMarked)+"");
		checkEnd();
	}
	/**
	 * One less potential Mine Marked
	 */
	public void oneLessMarked() {
		nbMarked--;
		mineLeft.setText((nbOfMines-nbMarked)+"");
	}
	/**
	 * One more Cell has been known.<br>
	 * Check if the user Won.
	 */
	public void oneMoreKnown() {
		nbKnown++;
		checkEnd();
	}

	/**
	 * The game has been lost ! Show all Masked Mines.
	 *
	 */
	public void gameLost() {
		for (int i=0; i<width; i++)
			for (int j=0; j<height; j++)
				if (!cells[i][j].isKnown()) cells[i][j].changeIcon();
	}

	/**
	 * The game has been won ! Congratulate the user, and ask him if he wants to restart a game.
	 *
	 */
	public void gameWon() {
		int answer = JOptionPane.showConfirmDialog(frame, "Congratulations you win, new Game ?", "Won !", JOptionPane.YES_NO_OPTION);
		if (answer == JOptionPane.YES_OPTION) initField();
		else System.exit(0);
		
	}
    	/**
	 * Check if the game is over.<br>
	 * The game is over if nbMarked = nbOfMines and nbKnown + nbMarked = width*height
	 * In this case, call gameWon() once the current click has finished, so that a cascade still
	 * running never reveals cells of the next game.
	 */
	public void checkEnd() {
		// Winning needs every mine count to be used by marks and every cell revealed or marked;
		// marks on safe cells can still reach these totals.
		if ((nbMarked == nbOfMines) && (nbKnown + nbMarked == width*height))
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					gameWon();
				}
			});
	}

	private class MyClosingWindowAdapter extends WindowAdapter {
		public void windowClosing(WindowEvent e) {
			System.exit(0);
		}
	}
	private class ConfigureFrame {
		JTextField widthTextField;
		JTextField heightTextField;
		JTextField nbOfMinesTextField;
		JFrame conf;

		public ConfigureFrame() {
			// The main frame is disabled until the dialog is closed or confirmed, so the grid
			// cannot be played meanwhile.
			frame.setEnabled(false);
			conf = new JFrame("Configuration");
			JPanel confPane = new JPanel(new BorderLayout());
			conf.setContentPane(confPane);

			JPanel inputPane = new JPanel(new GridLayout(3,2));
			conf.setLocation((int)frame.getLocation().getX()+width*Cell.SIZE/2,
									(int)frame.getLocation().getY()+height*Cell.SIZE/2);
			JLabel widthLabel = new JLabel("width");
			widthTextField = new JTextField(width+"");

			JLabel heightLabel = new JLabel("height");
			heightTextField = new JTextField(height+"");

			JLabel nbOfMinesLabel = new JLabel("nbOfMines");
			nbOfMinesTextField = new JTextField(nbOfMines+"");

			inputPane.add(widthLabel);
			inputPane.add(widthTextField);
			inputPane.add(heightLabel);
			inputPane.add(heightTextField);
			inputPane.add(nbOfMinesLabel);
			inputPane.add(nbOfMinesTextField);

			confPane.add(inputPane, BorderLayout.NORTH);

			JButton okBouton = new JButton("ok");
			okBouton.addActionListener( new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						// Unparsable input falls back to the defaults 20, 20 and 40, and so does a
						// width or height below 1; initField() keeps the mines within the grid.
						width = Integer.parseInt(widthTextField.getText());
					} catch (NumberFormatException ex) {
						width = 20;
					}
					if (width < 1) width = 20;
					try {
						height = Integer.parseInt(heightTextField.getText());
					} catch (NumberFormatException ex) {
						height = 20;
					}
					if (height < 1) height = 20;
					try {
						nbOfMines = Integer.parseInt(nbOfMinesTextField.getText());
					} catch (NumberFormatException ex) {
						nbOfMines = 40;
					}
					conf.dispose();
					frame.setEnabled(true);
					initField();
				}
			});
			confPane.add(okBouton, BorderLayout.SOUTH);

			conf.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					conf.dispose();
					frame.setEnabled(true);
				}
			});

			conf.pack();
			conf.setResizable(false);
			conf.setVisible(true);
		}
	}

	public static void main(String[] args) {
		new Field(20,20,40);
	}
}
