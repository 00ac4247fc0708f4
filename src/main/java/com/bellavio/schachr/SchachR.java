/*
 * Shows an 800×800 Swing window with an 8×8 board on which a puzzle can be set up by clicking
 * squares, and saves or loads that setup. The constructor schedules makeUI on the Swing event
 * thread; makeUI builds the panel before clearScreen runs, because clearScreen repaints ds. felder
 * is the state shared by every method: each cell holds -1 for empty or 0–11 for a figure tile.
 * Mouse clicks change felder and repaint it; the menu actions clear it, write it to a file or read
 * it back.
 */
package com.bellavio.schachr;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

public class SchachR implements ActionListener, MouseListener {
	private static BufferedImage icon=loadImage("/icon.png");
	/**
	 * Cuts the sheet into 2 columns by 6 rows, stored at index row*2+column, so the tile in column
	 * 1, row 3 is figures[7].
	 */
	private static BufferedImage[] figures=loadImages("/chessfigures.png",2,6);
	
	private static String TITLE="Schachrätselator by Kaltmeyer";
	
	private Drawscreen ds;
	/**
	 * Indexed [column][row], so felder[x][y] is drawn at pixel (x*100, y*100).
	 */
	private int[][] felder;
	private JMenuItem menuClear;
	private JMenuItem menuSave;
	private JMenuItem menuLoad;
	private JFileChooser fc;
	private JFrame win;
	/**
	 * Lets the inner Drawscreen register the outer object as its mouse listener, since this inside
	 * Drawscreen means the panel.
	 */
	private SchachR app=this;
	
	public static final void main(String[] args) {
		new SchachR();
	}
	
	private SchachR() {
		// Starts all zeros, which would be tile 0 on every square, until makeUI calls clearScreen.
		felder=new int[8][8];
		
		SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                //enable antialiased fonts
                System.setProperty("awt.useSystemAAFontSettings", "on");
                // A look-and-feel failure is only printed; the UI is still built with the default
                // look.
                try {
					UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
                makeUI();
            }
        });
 	}
	
	private JMenuBar createMenuBar() {
		JMenuBar menuBar=new JMenuBar();
		JMenu menu=new JMenu("Menü");
		menuSave=menu.add(createMenuItem("Speichern"));
		menuLoad=menu.add(createMenuItem("Laden"));
		menu.addSeparator();
		menuClear=menu.add(createMenuItem("Alles löschen"));
		menuBar.add(menu);
		return menuBar;
	}
	
	private JMenuItem createMenuItem(String name) {
		JMenuItem m=new JMenuItem(name);
		m.addActionListener(this);
		return m;
	}
	
	private void clearScreen(){
		for(int x=0;x<felder.length;x++)for(int y=0;y<felder[x].length;y++){
			felder[x][y]=-1;
		}
		ds.repaint();
	}
	
	private void makeUI() {
		win=new JFrame(TITLE);
		win.setResizable(false);
		win.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		fc=new JFileChooser();
		fc.setCurrentDirectory(new File("."));
		fc.setFileFilter(new FileFilter(){
			@Override
			public boolean accept(File f) {
		        // Matches the extension case-insensitively and keeps directories visible so the
		        // user can browse into them.
		        if(f.getName().toLowerCase().endsWith(".srd")||f.isDirectory()){
		            return true;
		        }else{
		            return false;
		        }
		    }
			@Override
			public String getDescription() {
				return "Schachrätseldatei (*.srd)";
			}
		});
		
		win.setIconImage(icon);
		win.setJMenuBar(createMenuBar());
		Container content=win.getContentPane();
		ds=new Drawscreen();
		content.add(ds);
		win.pack();
		win.setLocationRelativeTo(null);
		win.setVisible(true);
		
		clearScreen();
	}
	
	private class Drawscreen extends JPanel {
		private static final long serialVersionUID=1L;
		
		public Drawscreen() {
			setPreferredSize(new Dimension(800,800));
			addMouseListener(app);
		}
		
		@Override
		public void paintComponent(Graphics g) {
			for(int x=0;x<felder.length;x++)for(int y=0;y<felder[x].length;y++){
				// A square is light when x and y have the same parity, so (0,0) is light and (1,0)
				// is dark.
				g.setColor((x%2==0&&y%2==0)||(x%2==1&&y%2==1)?Color.LIGHT_GRAY:Color.DARK_GRAY);
				g.fillRect(x*100, y*100, 100, 100);
				// The tile is drawn at its own size from the square's top-left corner; values
				// outside 0–11, such as unexpected bytes from a loaded file, leave the square
				// empty.
				if(felder[x][y]>=0&&felder[x][y]<12)g.drawImage(figures[felder[x][y]], x*100, y*100, null);
			}
		}
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		// Integer division by the 100-pixel square size maps a click at (250, 730) to column 2,
		// row 7.
		int fx=e.getX()/100;
		int fy=e.getY()/100;
		if(fx>=0&&fy>=0&&fx<8&&fy<8){
			// The left button steps forward and any other button steps back, through 13 states:
			// empty (-1) and tiles 0–11.
			felder[fx][fy]+=e.getButton()==MouseEvent.BUTTON1?1:-1;
			// Wraps forward: 11 + 1 = 12 becomes -1 (empty); the next line wraps backward, so -1 -
			// 1 = -2 becomes 11.
			if(felder[fx][fy]>=12)felder[fx][fy]=-1;
			if(felder[fx][fy]<=-2)felder[fx][fy]=11;
		}
		ds.repaint();
	}

	@Override
	public void mouseEntered(MouseEvent e) {}

	@Override
	public void mouseExited(MouseEvent e) {}

	@Override
	public void mousePressed(MouseEvent e) {}

	@Override
	public void mouseReleased(MouseEvent e) {}

	@Override
	public void actionPerformed(ActionEvent e) {
		Object s=e.getSource();
		if(s==menuClear)clearScreen();
		else if(s==menuSave)saveState();
		else if(s==menuLoad)loadState();
	}
	
	private void saveState(){
		fc.setDialogTitle("Speichern als...");
		fc.setDialogType(JFileChooser.SAVE_DIALOG);
		fc.setApproveButtonText("Speichern");
		int returnVal = fc.showSaveDialog(win);
        if(returnVal==JFileChooser.APPROVE_OPTION){
            File file=fc.getSelectedFile();
            String path=file.getAbsolutePath();
            // A chosen name "puzzle" becomes "puzzle.srd"; the same rule is used when loading, so
            // both sides resolve the same file.
            if(!path.endsWith(".srd"))path+=".srd";
            DataOutputStream out=null;
            try{
            	out=new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
            	// Writes 64 bytes column by column (x outer, y inner); loadState must read them in
            	// this same order.
            	for(int x=0;x<8;x++)for(int y=0;y<8;y++){
            		// write keeps only the low 8 bits, so empty is stored as 255 rather than -1,
            		// and loadState maps 255 back to -1.
            		out.write(felder[x][y]==-1?255:felder[x][y]);
            	}
            	out.flush();
        		win.setTitle(TITLE+" - Gespeichert!");
            }catch(Exception ex){
            	ex.printStackTrace();
        		win.setTitle(TITLE+" - Speicherfehler!");
            }
            // Any error from closing is ignored; the title already shows whether writing
            // succeeded.
            try{out.close();}catch(Exception e){}
            //save image
    		BufferedImage ssImg=new BufferedImage(800,800,BufferedImage.TYPE_INT_RGB);
    		Graphics2D g=ssImg.createGraphics();
    		// Renders the panel into an 800×800 image, saved next to the data file with ".png"
    		// appended, e.g. "puzzle.srd.png".
    		ds.paint(g);
    		try{ImageIO.write(ssImg,"png",new File(path+".png"));}catch(Exception ex){ex.printStackTrace();}
    		g.dispose();
    		ssImg.flush();
        }
	}
	
	private void loadState(){
		fc.setDialogTitle("Laden...");
		fc.setDialogType(JFileChooser.OPEN_DIALOG);
		fc.setApproveButtonText("Laden");
		int returnVal = fc.showOpenDialog(win);
        if(returnVal==JFileChooser.APPROVE_OPTION){
            File file=fc.getSelectedFile();
            String path=file.getAbsolutePath();
            if(!path.endsWith(".srd"))path+=".srd";
            DataInputStream in=null;
            try{
            	in=new DataInputStream(new BufferedInputStream(new FileInputStream(path)));
            	for(int x=0;x<8;x++)for(int y=0;y<8;y++){
            		// readUnsignedByte returns 0–255; if the file is shorter than 64 bytes it
            		// throws, leaving the cells already read in place.
            		felder[x][y]=in.readUnsignedByte();
            		if(felder[x][y]==255)felder[x][y]=-1;
            	}
        		win.setTitle(TITLE+" - Geladen!");
            }catch(Exception ex){
            	ex.printStackTrace();
        		win.setTitle(TITLE+" - Ladefehler!");
            }
            // Repaints even after an error, so a partly loaded board is what the user sees.
            ds.repaint();
            try{in.close();}catch(Exception e){}
        }
	}
	
	public static BufferedImage loadImage(String path){
		BufferedImage img=null;
		InputStream in=SchachR.class.getResourceAsStream(path);
		// A missing resource or an unreadable image leaves img null and is not reported.
		try{img=ImageIO.read(in);}catch(Exception e){}
	    try{in.close();}catch(Exception e){}
		return img;
	}
	
	public static BufferedImage[] loadImages(String path,int w,int h){
		BufferedImage source=loadImage(path);
	    BufferedImage[] imgs=loadImages(source,w,h);
	    source.flush();
	    return imgs;
	}
	
	public static BufferedImage[] loadImages(Image source,int w,int h){
		BufferedImage[] imgs=new BufferedImage[w*h];
	    // Any leftover pixels are dropped; a 200×600 sheet with w=2, h=6 gives 100×100 tiles.
	    int sx=source.getWidth(null)/w; //dimension of one subimage in the source image
	    int sy=source.getHeight(null)/h;
	    for(int x=0;x<w;x++)for(int y=0;y<h;y++){
	    	// ARGB tiles keep the sheet's transparency, so the square colour shows around each
	    	// figure.
	    	BufferedImage tile=new BufferedImage(sx,sy,BufferedImage.TYPE_INT_ARGB);
	    	Graphics2D g=tile.createGraphics();
	    	g.drawImage(source,0,0,sx,sy, sx*x,sy*y,sx*x+sx,sy*y+sy, null);
	    	g.dispose();
	    	imgs[y*w+x]=tile;
	    }
	    source.flush();
	    return imgs;
	}
}
