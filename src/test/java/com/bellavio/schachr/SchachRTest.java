/*
 * Tests drive one SchachR window per test through its private fields and its event thread. start
 * builds the instance by reflection and keeps the window and the board array for the assertions.
 * click and menu feed mouse and menu events on the event thread, and choose answers the modal file
 * chooser from inside that dialog's own event loop. In the board array, -1 marks an empty field,
 * and 0 to 11 mark pieces.
 */
package com.bellavio.schachr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SchachRTest {
	@Rule
	public TemporaryFolder tmp=new TemporaryFolder();
	
	private SchachR app;
	private JFrame win;
	private int[][] felder;
	
	@Before
	public void start() throws Exception {
		Constructor<SchachR> c=SchachR.class.getDeclaredConstructor();
		c.setAccessible(true);
		app=c.newInstance();
		// An empty invokeAndWait returns only after events queued before it have run, so the
		// constructor's queued work finishes before the fields are read.
		SwingUtilities.invokeAndWait(() -> {});
		win=get("win");
		// Kept as one reference, so assertions made after each event read the array's current
		// contents.
		felder=get("felder");
	}
	
	@After
	public void close() throws Exception {
		SwingUtilities.invokeAndWait(() -> win.dispose());
	}
	
	@SuppressWarnings("unchecked")
	private <T> T get(String name) throws Exception {
		Field f=SchachR.class.getDeclaredField(name);
		f.setAccessible(true);
		// The unchecked cast is checked at the caller's assignment, so a wrong field type fails
		// there with a ClassCastException.
		return (T)f.get(app);
	}
	
	private void click(int fx, int fy, int button) throws Exception {
		JPanel ds=get("ds");
		// Hits the pixel fx*100+50, fy*100+50, the middle of a 100-pixel square. For example,
		// field (2,1) is hit at (250,150).
		SwingUtilities.invokeAndWait(() -> ds.dispatchEvent(new MouseEvent(ds, MouseEvent.MOUSE_CLICKED, 0, 0, fx*100+50, fy*100+50, 1, false, button)));
	}
	
	private void menu(String item) throws Exception {
		JMenuItem m=get(item);
		SwingUtilities.invokeAndWait(() -> m.doClick());
	}
	
	/** Picks the menu item and answers its file chooser with the file; returns the approve button's text. */
	private String choose(String item, File file) throws Exception {
		JFileChooser fc=get("fc");
		JMenuItem m=get(item);
		// A one-slot array lets the lambda hand back a value, because captured locals must be
		// effectively final.
		String[] button=new String[1];
		SwingUtilities.invokeAndWait(() -> {
			// Runs inside the modal dialog's event loop, once the click has opened it.
			SwingUtilities.invokeLater(() -> {
				button[0]=fc.getApproveButtonText();
				fc.setSelectedFile(file);
				fc.approveSelection();
			});
			// doClick blocks while the dialog is open, so the task queued above has approved the
			// file before the action returns.
			m.doClick();
		});
		// invokeAndWait orders the event thread's write before this read.
		return button[0];
	}
	
	private void assertEmpty() {
		for(int[] column:felder)for(int cell:column)assertEquals(-1, cell);
	}
	
	@Test
	public void startShowsEmptyBoard() {
		assertTrue(win.isVisible());
		assertEquals("Schachrätselator by Kaltmeyer", win.getTitle());
		assertNotNull(win.getIconImage());
		assertEmpty();
	}
	
	@Test
	public void clicksStepAndWrap() throws Exception {
		click(2, 1, MouseEvent.BUTTON1);
		// A left click on an empty field gives 0, and a right click gives 11.
		assertEquals(0, felder[2][1]);
		click(5, 4, MouseEvent.BUTTON3);
		assertEquals(11, felder[5][4]);
		// Twelve more steps from 0 pass through 11 and wrap to -1, a cycle of 13 states.
		for(int i=0;i<12;i++)click(2, 1, MouseEvent.BUTTON1);
		assertEquals(-1, felder[2][1]);
	}
	
	@Test
	public void clearEmptiesBoard() throws Exception {
		click(0, 0, MouseEvent.BUTTON1);
		click(7, 7, MouseEvent.BUTTON3);
		menu("menuClear");
		assertEmpty();
	}
	
	@Test
	public void saveWritesFileAndPicture() throws Exception {
		click(2, 1, MouseEvent.BUTTON1);
		click(5, 4, MouseEvent.BUTTON3);
		assertEquals("Speichern", choose("menuSave", new File(tmp.getRoot(), "board")));
		byte[] data=Files.readAllBytes(new File(tmp.getRoot(), "board.srd").toPath());
		assertEquals(64, data.length);
		// Byte x*8+y holds field (x,y): index 17 holds 0, index 44 holds 11, and every other byte
		// is 255, the unsigned form of -1.
		for(int i=0;i<64;i++)assertEquals(i==2*8+1?0:i==5*8+4?11:255, data[i]&255);
		BufferedImage picture=ImageIO.read(new File(tmp.getRoot(), "board.srd.png"));
		assertEquals(800, picture.getWidth());
		assertEquals(800, picture.getHeight());
		assertTrue(win.getTitle().endsWith("Gespeichert!"));
		
		// The parent folder does not exist, so the write fails.
		choose("menuSave", new File(tmp.getRoot(), "missing/board"));
		assertTrue(win.getTitle().endsWith("Speicherfehler!"));
	}
	
	@Test
	public void loadRestoresBoard() throws Exception {
		click(3, 6, MouseEvent.BUTTON1);
		click(3, 6, MouseEvent.BUTTON1);
		click(6, 0, MouseEvent.BUTTON3);
		int[][] saved=new int[8][];
		// Deep copy, because the clear below empties the live array.
		for(int x=0;x<8;x++)saved[x]=felder[x].clone();
		File file=new File(tmp.getRoot(), "board.srd");
		choose("menuSave", file);
		menu("menuClear");
		assertEquals("Laden", choose("menuLoad", file));
		assertEquals("Schachrätselator by Kaltmeyer - Geladen!", win.getTitle());
		assertArrayEquals(saved, felder);
		
		Files.write(tmp.newFile("short.srd").toPath(), new byte[10]);
		choose("menuLoad", new File(tmp.getRoot(), "short.srd"));
		assertTrue(win.getTitle().endsWith("Ladefehler!"));
		// Resets the title, so the next check cannot pass on the previous error.
		win.setTitle("");
		choose("menuLoad", new File(tmp.getRoot(), "none.srd"));
		assertTrue(win.getTitle().endsWith("Ladefehler!"));
	}
	
	@Test
	public void figureSheetIsNumberedRowByRow() {
		BufferedImage sheet=new BufferedImage(2, 6, BufferedImage.TYPE_INT_RGB);
		for(int x=0;x<2;x++)for(int y=0;y<6;y++)sheet.setRGB(x, y, x*16+y);
		BufferedImage[] tiles=SchachR.loadImages(sheet, 2, 6);
		// Tile index y*2+x counts row by row, so pixel (1,2), value 18, lands in tile 5. The alpha
		// bits are set because an RGB image reports opaque pixels.
		for(int x=0;x<2;x++)for(int y=0;y<6;y++)assertEquals(0xFF000000|(x*16+y), tiles[y*2+x].getRGB(0, 0));
	}
	
	@Test
	public void fileFilterAcceptsSrdAndFolders() throws Exception {
		JFileChooser fc=get("fc");
		assertTrue(fc.getFileFilter().accept(new File(tmp.getRoot(), "A.SRD")));
		assertTrue(fc.getFileFilter().accept(tmp.getRoot()));
		// The extension match ignores case, and the filter accepts folders but rejects the picture
		// file.
		assertFalse(fc.getFileFilter().accept(new File(tmp.getRoot(), "a.srd.png")));
	}
}
