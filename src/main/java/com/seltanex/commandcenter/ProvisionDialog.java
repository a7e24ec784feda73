package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.util.ExtensionFilter;
import com.seltanex.util.FileUtils;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ProgressMonitorInputStream;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ProvisionDialog implements ActionListener, WindowListener, ListSelectionListener {

	String username;
	String password;
	
	boolean canceled;

	JDialog dialog;
	
	JLabel currentProvisionLabel;
	
	JTextField usernameInput;
	JPasswordField passwordInput;
	JPasswordField repeatInput;

	JButton okButton;
	JButton cancelButton;
	JButton downloadButton;
	
	DefaultListModel<Provision> model = new DefaultListModel<Provision>();
	CmsUnitManagementPane cmsPane;

	JList<Provision> list;
		
	String helpText = TR.get("Provisions are used to customize a unit for specific applications. For example, a provision allows one to meet special DOT requirements, such as having a particular font, or prohibiting a particular font, or requiring NTCIP to be active, or prohibiting the use of NTCIP, etc.");
	String currentProvision;
	String currentVersion;
	
	public ProvisionDialog(JFrame parent) {
		createGui(parent);
	
	}

	private void createGui(JFrame parent) {
		dialog = new JDialog(parent, TR.get("Provision Selection"),true);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.addWindowListener(this);
				
		Container contentPane = dialog.getContentPane();
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));
		
		JTextArea info = new JTextArea(helpText);
		info.setEditable(false);
		info.setLineWrap(true);
		info.setWrapStyleWord(true);
		info.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK), BorderFactory.createEmptyBorder(4, 8, 4, 8)));
		info.setMargin(new Insets(4,8,4,8));
		contentPane.add(info);
		
		JPanel p = new JPanel();
		contentPane.add(p);
		p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
		currentProvisionLabel = new JLabel(TR.get("Current Provision:")+" ...");
		p.add(Box.createHorizontalStrut(4));
		p.add(currentProvisionLabel);
		p.add(Box.createHorizontalGlue());
		
		list = new JList<Provision>(model);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.addListSelectionListener(this);
		
		JScrollPane pane = new JScrollPane(list);
		pane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		pane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		pane.setPreferredSize(new Dimension(5000,5000));
		contentPane.add(pane);
		
		p = new JPanel();
		p.setLayout(new BoxLayout(p,BoxLayout.LINE_AXIS));
		contentPane.add(p);
		p.add(Box.createHorizontalGlue());
		AbstractButton button = cancelButton = new JButton(TR.get("Cancel"));
		button.addActionListener(this);
		p.add(button);
		
		p.add(Box.createHorizontalStrut(10));
		
		
		button = downloadButton = new JButton(TR.get("Download Provision"));
		button.addActionListener(this);
		p.add(button);
		
		p.add(Box.createHorizontalStrut(10));
		
		button = okButton = new JButton(TR.get("Apply Provision"));
		button.addActionListener(this);
		button.setEnabled(false);
		
		p.add(button);
		
		dialog.setSize(450, 500);
	}

	@Override
	public void valueChanged(ListSelectionEvent ev) {
		if(ev.getValueIsAdjusting())
			return;
		
		Provision p = list.getSelectedValue();
		
		if(p == null) {
			okButton.setEnabled(false);
		} else {
			okButton.setEnabled(true);
		}
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent ev) {
		Object source = ev.getSource();
		if(source == okButton) {
			
			Provision p = list.getSelectedValue();
			if(p.dangerous && JOptionPane.showOptionDialog(dialog,
					TR.get("WARNING:  This provision will change the communications settings of the unit!\n"+
						   "You may not be able to communicate with it again without changing the settings back"+
						   " through the touchscreen interface."),
					TR.get("Are you sure you want to apply this Provision to your unit?"), 
					JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
					null, provisionWarnings, provisionWarnings[1])!=JOptionPane.YES_OPTION) {
				
				return;
			}
			
			canceled = false;
			dialog.dispose();
		} else if(source == downloadButton) {
			Provision provision = list.getSelectedValue();
			if(provision == null) {
				return;
			}
			
			JFileChooser fileChooser = new JFileChooser();			
			fileChooser.setFileFilter(new ExtensionFilter(TR.get("SolarTech Schedule Bundles"),"stp"));
			fileChooser.setSelectedFile(new File("provision.stp"));
			fileChooser.setCurrentDirectory(new File(CommandCenter.preferences.get("Provision Save Directory", ".")));
			
			int ret = fileChooser.showSaveDialog(dialog);
			
			if (ret == JFileChooser.APPROVE_OPTION) {				
				CommandCenter.preferences.put("Provision Save Directory",fileChooser.getCurrentDirectory().getAbsolutePath());
				File dest_file = fileChooser.getSelectedFile();				
				
				String ext = ExtensionFilter.getExtension(dest_file);
				if (!"stp".equals(ext)) {
					dest_file = new File(dest_file.getPath()+".stp");
				}
				OutputStream out = null;
				InputStream in = null;
				
				try {
					URLConnection connection = provision.url.openConnection();
					
					connection.connect();
					int length = connection.getContentLength();
					
					out = new FileOutputStream(dest_file);
					
					in = new ProgressMonitorInputStream(dialog, TR.get("Downloading the Provision..."), (InputStream)connection.getContent());
					
					// read it
					byte[] buffer = new byte[16 * 1024];
					for(int count = 0; length < 0 || count < length;) {
						int bytes_read = in.read(buffer);
						if(bytes_read < 0) {
							if(length < 0) break;
							throw new IOException(TR.get("the connection closed before the download was complete."));
						}
						
						out.write(buffer, 0, bytes_read);
						
						count += bytes_read;
					}
					
					out.flush();
					
					JOptionPane.showMessageDialog(dialog, TR.get("The provision has been saved."), TR.get("Provision Saved"), JOptionPane.INFORMATION_MESSAGE);
					
				} catch (IOException ex) {
					ex.printStackTrace();
					JOptionPane.showMessageDialog(dialog, TR.get("Unable to save the provision:") + " " + ex, TR.get("Error"), JOptionPane.ERROR_MESSAGE);
				} finally {
					try {
						if(in != null)
							in.close();
					} catch(IOException ex) {
						ex.printStackTrace();
					}
					try {
						if(out != null)
							out.close();
					} catch(IOException ex) {
						ex.printStackTrace();
					}
				}
				
				canceled = true;
				dialog.dispose();
				
				
			}
		} else if(source == cancelButton) {
			canceled = true;
			dialog.dispose();
		}
	}
	
	static final String[] provisionWarnings = {
		TR.get("Take the risk and Provision the Unit"),
		TR.get("Do not Provision")
	};
	
	static final URL[] urls;
	static {
		URL[] array = null;
		
		try {
			array = new URL[] {
					new URL("http://provision.vendor.example/provisions/provisions.txt"), 
					new URL("http://www.vendor.example/provisions/provisions.txt")};
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		urls = array;
	}
	
	private static final String LOG_ID = "PROVISION_DIALOG";
	
	Provision[] provisions;
	
	public void fetchProvisionList() {
		String[] provision_list = null;
		
		for(URL url : urls) {
			HttpURLConnection conn = null;
			
			try {
				conn = (HttpURLConnection)url.openConnection();
				conn.connect();
				
				int response = conn.getResponseCode();
				
				if(response == HttpURLConnection.HTTP_OK) {
					Object content = conn.getContent();
					
					if(content instanceof InputStream) {
						InputStream stream = (InputStream)content;
						provision_list = FileUtils.slurp(stream).trim().split("\n");
						
						break;
					}
				} else if (response == HttpURLConnection.HTTP_NOT_MODIFIED) {
					break;
				}
				
				conn.disconnect();
			} catch (UnknownHostException e) {
				// ignore
			} catch (FileNotFoundException ex) {
				// ignore
				ex.printStackTrace();
			} catch (IOException ex) {
				ex.printStackTrace();
			} finally {
				try {
					if (conn != null)
						conn.disconnect();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		if(provision_list == null) {
			// failed to get the provision list
			System.out.println("Unable to get the provision list!");
			return;
		}
		
		provisions = new Provision[provision_list.length];
		
		for(int index = 0; index < provision_list.length; ++index) {
			try {
				provisions[index] = new Provision(provision_list[index]);
			} catch(Exception ex) {
				Log.error(LOG_ID, ex);
				provisions[index] = null;
			}
		}
		
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				for(Provision p : provisions) {
					if(p != null && (!p.test || App.hasThePower)) {
						model.addElement(p);
					}
				}
		
				// select the current provision.
				if(currentProvision != null) {
					for(Provision p : provisions) {
						if(p != null && currentProvision.equals(p.shortName)) {
							list.setSelectedValue(p, true);
						}
					}
				}
			}
		});
	}
	
	public static class Provision {
		public Provision(String line) throws MalformedURLException {
			String[] els = line.trim().split("\t");
			
			shortName = els[0];
			version = Integer.parseInt(els[1]);
			test = "0".equals(els[2]);
			longName = els[3];
			url = new URL(els[4]);			
			dangerous = "1".equals(els[5]);
		}
		public String shortName;
		public String longName;
		int version;
		boolean test;
		boolean dangerous;
		URL url;
		
		@Override
		public String toString() {
			return longName;
		}
		
	}
	
	public Provision show(CmsUnitManagementPane pane, String currentProvision, String currentVersion) {
		this.cmsPane = pane;
		this.currentProvision = currentProvision;
		this.currentVersion = currentVersion;

		if(currentProvision != null && !"".equals(currentProvision)) {
			currentProvisionLabel.setText(TR.get("Current Provision:")+" "+currentProvision + currentVersion);
		} else {
			currentProvisionLabel.setText(TR.get("Current Provision:")+" "+TR.get("None"));
		}
		
		// start getting the provisions asynchronously
		new Thread() {
			@Override
			public void run() {
				fetchProvisionList();
			}
		}.start();
		
		dialog.setVisible(true);
		
		return canceled ? null : list.getSelectedValue();
	}
	
	@Override
	public void windowActivated(WindowEvent ev) {
	}

	@Override
	public void windowClosed(WindowEvent ev) {
	}

	@Override
	public void windowClosing(WindowEvent ev) {
		canceled = true;
	}

	@Override
	public void windowDeactivated(WindowEvent ev) {
	}

	@Override
	public void windowDeiconified(WindowEvent ev) {
	}

	@Override
	public void windowIconified(WindowEvent ev) {
	}

	@Override
	public void windowOpened(WindowEvent ev) {
	}
}
