/*
 * Shows a modal dialog that lists the expired application and master tokens held by an RbaSubject
 * in a read-only table. refresh() rebuilds the token list and the table rows together in the same
 * order, so a selected row index is used directly as an index into the list. A selection listener
 * turns the buttons on or off for the chosen token. Show displays the token text wrapped to 64
 * characters, and Delete clears that kind of token in the subject and reloads the table.
 */
package cern.rbac.client;

import cern.rbac.common.ExtraFields;
import cern.rbac.common.RbaToken;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

/**
 * RBA Control Panel Dialog box. The class is used to manage the available RBA tokens.
 */

public class RbaControlPanel extends JDialog implements ActionListener
{
	private static final long serialVersionUID = 3666802806303896266L;
	
	private static final String TITLE = "RBA Control Panel";
	private static final String DATE_FMT = "yyyy-MM-dd HH:mm:ss";
	private static final String[] COLUMNS =
			new String[] { "Serial #", "Token Type", "Status", "Expiration", "Renew Till" };
	private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern(DATE_FMT);

	private final RbaSubject subj;
	private final JButton buClose = new JButton("Close");
	private final JButton buDelete = new JButton("Delete");
	private final JButton buRenew = new JButton("Renew");
	private final JButton buShow = new JButton("Show");
	/**
	 * Every cell reports as not editable, so users can select rows but never change the displayed
	 * token data.
	 */
	private final DefaultTableModel model = new DefaultTableModel(COLUMNS, 0)
	{
		private static final long serialVersionUID = 2444665023043529555L;

		@Override
		public boolean isCellEditable(int row, int col)
		{
			return false;
		}
	};
	private final JTable table = new JTable(model);
	
	/**
	 * Kept in step with the table rows by refresh(), so row i always describes tokens.get(i).
	 */
	private final List<RbaToken> tokens = new ArrayList<>();
	private final JLabel header = new JLabel();


	/**
	 * Secondary constructor.
	 *
	 * @param owner parent dialog
	 * @param subj subject to be managed
	 */
	public RbaControlPanel(Dialog owner, RbaSubject subj)
	{
		// The final true makes the dialog modal, so setVisible(true) blocks its caller until the
		// panel is hidden.
		super(owner, TITLE, true);
		this.subj = subj;
		init();
	}

	/**
	 * Primary  constructor.
	 *
	 * @param owner parent frame
	 * @param subj subject to be managed
	 */
	public RbaControlPanel(Frame owner, RbaSubject subj)
	{
		super(owner, TITLE, true);
		this.subj = subj;
		init();
	}

	@Override
	public void setVisible(boolean visible)
	{
		// Showing the dialog reloads tokens from the subject each time, and hiding it drops the
		// list so the dialog holds no tokens while closed.
		if (visible)
		{
			refresh();
		}
		else
		{
			tokens.clear();
		}

		super.setVisible(visible);
	}

	@Override
	public void actionPerformed(ActionEvent event)
	{
		Object src = event.getSource();

		if (src == buClose)
		{
			setVisible(false);
		}
		else if (src == buShow)
		{
			showSelectedToken();
		}
		else if (src == buDelete)
		{
			// Delete picks which subject slot to clear from the token's type, then reloads the
			// table so the removed token's row disappears.
			RbaToken rbaToken = getSelectedToken();
			if (rbaToken != null)
			{
				if (rbaToken.getType().isApplication())
				{
					subj.clearAppToken();
				}
				else
				{
					subj.clearMasterToken();
				}
				refresh();
			}
		}
	}

	public void refresh()
	{
		//clear the existing tokens
		model.setRowCount(0);
		tokens.clear();

		//add all the expired tokens
		RbaToken token = subj.getExpiredAppToken();
		// The application token is added before the master token, so when both exist row 0 is the
		// application token; the table never has more than two rows.
		RbaToken master = subj.getExpiredMasterToken();

		if (null != token)
		{
			tokens.add(token);
		}

		if (null != master)
		{
			tokens.add(master);
		}

		//table the tokens data
		for (RbaToken rbaToken : tokens)
		{
			ExtraFields extra = rbaToken.getExtra();
			// Null when the token has no extra fields or no renew-till date, which leaves that
			// cell blank.
			String renewTill = extra != null && extra.getRenewTill() != null ?
					LocalDateTime.ofInstant(extra.getRenewTill().toInstant(), ZoneId.systemDefault()).format(DATE_TIME_FORMATTER) : null;

			String endTime = LocalDateTime.ofInstant(rbaToken.getEndTime().toInstant(), ZoneId.systemDefault()).format(DATE_TIME_FORMATTER);

			// Masking with 0xFFFFFFFFL keeps only the low 32 bits as an unsigned value, so a
			// serial of -1 shows as 0xffffffff rather than sixteen f digits.
			model.addRow(new Object[] {
					"0x" + Long.toHexString(rbaToken.getSerialId() & 0xFFFFFFFFL),
					rbaToken.getType().name(),
					rbaToken.isValid() ? "Valid" : "Invalid",
					endTime,
					renewTill
			});
		}

		int size = tokens.size();
		// Plural form: 1 token gives "Found 1 RBA token:", while 0 or 2 give "Found 0 RBA tokens:"
		// and "Found 2 RBA tokens:".
		header.setText("Found " + size + " RBA token" + (size != 1 ? "s" : "") + ":");
		// Clearing first makes selecting row 0 a real change, so the selection listener fires and
		// sets the buttons for that token.
		table.clearSelection();
		// With no rows, no selection event is guaranteed to fire, so the buttons are disabled here
		// directly.
		if (tokens.isEmpty())
		{
			buShow.setEnabled(false);
			buDelete.setEnabled(false);
			buRenew.setEnabled(false);
		}
		else
		{
			table.setRowSelectionInterval(0, 0);
		}
	}

	private void init()
	{
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		setResizable(true);
		getRootPane().setDefaultButton(buClose);

		// Register listeners and button actions
		buClose.addActionListener(this);
		buDelete.addActionListener(this);
		buRenew.addActionListener(this);
		buShow.addActionListener(this);

		ListSelectionModel selectionModel = table.getSelectionModel();
		selectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		selectionModel.addListSelectionListener(listSelectionEvent -> {
			// Events fired while a selection is still changing are skipped, so the buttons update
			// once per final selection.
			if (!listSelectionEvent.getValueIsAdjusting())
			{
				int i = table.getSelectedRow();
				if (i >= 0 && i < tokens.size())
				{
					RbaToken rbaToken = tokens.get(i);
					buShow.setEnabled(true);
					buDelete.setEnabled(true);
					ExtraFields extra = rbaToken.getExtra();
					Date renew = extra != null ? extra.getRenewTill() : null;
					// Renew is enabled only for a valid token whose renew-till time is now or
					// later; a token without a renew-till date keeps it disabled.
					buRenew.setEnabled(rbaToken.isValid() && renew != null && renew.getTime() >= System.currentTimeMillis());
				}
				else
				{
					buShow.setEnabled(false);
					buDelete.setEnabled(false);
					buRenew.setEnabled(false);
				}
			}
		});
		table.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent mouseEvent)
			{
				// A double click with the left button opens the same details dialog as the Show
				// button.
				if (mouseEvent.getClickCount() > 1 && mouseEvent.getButton() == MouseEvent.BUTTON1)
				{
					showSelectedToken();
				}
			}
		});

		// Create the scroll pane and add the table to it.
		JScrollPane scroll = new JScrollPane(table);
		scroll.setPreferredSize(new Dimension(400, 100));

		getContentPane().setLayout(new GridBagLayout());

		getContentPane().add(header, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0,
		                                                    GridBagConstraints.WEST, GridBagConstraints.NONE,
		                                                    new Insets(12, 12, 3, 12), 0, 0));

		// The table spans grid rows 1 to 4 beside the button column, takes all extra space, and
		// gets 100 pixels of extra height.
		getContentPane().add(scroll, new GridBagConstraints(0, 1, 1, 4, 1.0, 1.0,
		                                                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
		                                                    new Insets(3, 12, 12, 6), 0, 100));

		getContentPane().add(buShow, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
		                                                    GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
		                                                    new Insets(3, 6, 3, 12), 0, 0));

		getContentPane().add(buRenew, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
		                                                     GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
		                                                     new Insets(3, 6, 3, 12), 0, 0));

		getContentPane().add(buDelete, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
		                                                      GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
		                                                      new Insets(3, 6, 3, 12), 0, 0));

		// A weighty of 1.0 with a SOUTH anchor pushes Close to the bottom of the button column.
		getContentPane().add(buClose, new GridBagConstraints(1, 4, 1, 1, 0.0, 1.0,
		                                                     GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL,
		                                                     new Insets(3, 6, 12, 12), 0, 0));

		pack();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Centres the packed dialog on the screen; a 500-pixel-wide dialog on a 1920-pixel screen
		// gets x = 710.
		setLocation((screenSize.width - getWidth()) / 2, (screenSize.height - getHeight()) / 2);
	}

	private RbaToken getSelectedToken()
	{
		RbaToken rbaToken = null;
		int selectedRow = table.getSelectedRow();

		// getSelectedRow() returns -1 when nothing is selected, so this check yields null in that
		// case and when the row is out of range.
		if (selectedRow >= 0 && selectedRow < tokens.size())
		{
			rbaToken = tokens.get(selectedRow);
		}

		return rbaToken;
	}

	private void showSelectedToken()
	{
		RbaToken rbaToken = getSelectedToken();

		if (rbaToken != null)
		{
			//wrap into lines of 64 characters
			StringBuilder str = new StringBuilder(rbaToken.toString());
			// Each inserted newline shifts the text by one, so the step is 65. For 150 characters,
			// breaks go in at 64 and 129, giving lines of 64, 64 and 22.
			for (int i = 64; i < str.length(); i += 65)
			{
				str.insert(i, '\n');
			}

			JOptionPane.showMessageDialog(this, str, "RBA Token Details", JOptionPane.INFORMATION_MESSAGE);
		}
	}
}
