/*
 * Shows a modal dialog where the user ticks the roles to use and returns that choice. showDialog
 * fills a scrolling panel with one checkbox per role, sorted by name, and disables roles whose
 * lifetime has run out since the session started. It then blocks in setVisible until a button or
 * closing hides the dialog, and stateOk tells it whether Done was pressed; Clear, All and Revert
 * change the ticks in place. Critical roles are shown in red, and ticking one unticks every other
 * critical role, so at most one is ticked at a time.
 */
package cern.rbac.client.impl.authentication;

import cern.accsoft.commons.util.Assert;
import cern.rbac.common.Role;
import cern.rbac.common.impl.RoleImpl;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class RolePicker extends JDialog implements ActionListener {

    private static final long serialVersionUID = 6595211849509269545L;

    private static final String TITLE = "RBAC Role Picker";
    private final static Color CRITICAL_ROLE_COLOR = new Color(0xC00000);

    private final JButton buOk = new JButton("Done");
    private final JButton buCancel = new JButton("Cancel");
    private final JButton buAll = new JButton("All");
    private final JButton buReset = new JButton("Clear");
    private final JButton buRevert = new JButton("Revert");

    private final JPanel rolePanel = new JPanel();
    private final JLabel timeMemo = new JLabel();

    /**
     * Copy of the preselection from the last showDialog call, read by Revert.
     */
    private Role[] originalSelection;

    /**
     * Set only by Done, cleared by Cancel and before each showing; a JDialog hides on close by
     * default, so closing the window leaves it false and showDialog returns null.
     */
    private boolean stateOk = false;

    public RolePicker(Window owner) {
        // This modality makes setVisible(true) block until the dialog is hidden, which showDialog
        // relies on.
        super(owner, TITLE, DEFAULT_MODALITY_TYPE);
        initComponents();
    }

    public static void main(String[] args) {
        try {

            final Date tokenCreation = new Date();
            JFrame frame = new JFrame();
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            JButton showIt = new JButton("Show Role Picker");

            // Keeps one dialog and feeds each result back as the next preselection; after a cancel
            // res is null again, so the next click starts from the fixed preselection.
            showIt.addActionListener(new ActionListener() {

                RolePicker rp = new RolePicker(frame);

                Role role1 = new RoleImpl("role1", 120);

                Role role2 = new RoleImpl("role2", 20);

                Role role3 = new RoleImpl("role3", 2);

                Role role4 = new RoleImpl("role4", 120);

                Role role5 = new RoleImpl("role5", 5);

                Role role6 = new RoleImpl("role6", 120);

                Role mcsRole1 = new RoleImpl("MCS-role1", 10);

                Role mcsRole2 = new RoleImpl("MCS-role2", 10);

                Role[] res = null;

                private Role[] allRoles = new Role[]{role1, role2, role3, role4, role5, role6, mcsRole1, mcsRole2};

                @Override
                public void actionPerformed(final ActionEvent e) {
                    if (res == null) {
                        res = rp.showDialog(tokenCreation, allRoles, new Role[]{role1, role3, role4, mcsRole1});
                    } else {
                        res = rp.showDialog(tokenCreation, allRoles, res);
                    }
                    System.out.println("==" + Arrays.toString(res) + " at " + new Date());
                }
            });
            frame.getContentPane().add(showIt);
            frame.pack();
            frame.setVisible(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public Role[] showDialog(final Date sessionStart, final Role[] allRoles, final Role[] selectedRoles) {
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres using the dialog's current size.
        Point p = new Point((d.width - getWidth()) / 2, (d.height - getHeight()) / 2);
        return showDialog(sessionStart, p, allRoles, selectedRoles);
    }

    public Role[] showDialog(final Date sessionStart, final Point location, final Role[] allRoles, final Role[] selectedRoles) {

        // selectedRoles must be non-null, since it is copied and listed before any checkbox
        // exists.
        if (allRoles == null || allRoles.length == 0) {
            return null;
        }

        Assert.notNull(sessionStart);
        // Copied so later changes to the caller's array do not change what Revert restores.
        originalSelection = Arrays.copyOf(selectedRoles, selectedRoles.length);

        // Removes the checkboxes from the previous showing so one dialog can be reused.
        for (int i = rolePanel.getComponentCount() - 1; i >= 0; i--) {
            rolePanel.remove(rolePanel.getComponent(i));
        }

        final List<Role> selectedRolesList = Arrays.asList(selectedRoles);
        // Sorting reorders the caller's allRoles array in place. Preselection here uses Role
        // equality through List.contains, while Revert matches by name.
        for (final Role role : sortRolesByName(allRoles)) {
            rolePanel.add(new RoleCheckBox(sessionStart, role, selectedRolesList.contains(role)));
        }

        // Under a minute, the label keeps whatever text it already had.
        long deltaSecs = (System.currentTimeMillis() - sessionStart.getTime()) / 1000;
        // Example: 125 minutes after session start, deltaHours is 2 and deltaMins is 125, so the
        // label reads "Token created 2 hour(s) 5 minutes ago".
        long deltaMins = deltaSecs / 60;
        long deltaHours = deltaMins / 60;
        if (deltaHours != 0 || deltaMins != 0) {
            StringBuilder builder = new StringBuilder("Token created ");
            if (deltaHours > 0) {
                builder.append(deltaHours).append(" hour(s) ");
            }
            // minutes past the full hours
            builder.append(deltaMins % 60).append(" minutes ago");
            timeMemo.setText(builder.toString());
        }

        // Cleared before showing so an earlier Done cannot carry over into this result.
        stateOk = false;
        setLocation(location);
        // Blocks here until Done, Cancel or closing hides the modal dialog.
        setVisible(true);

        if (stateOk) {
            Set<Role> resultRoles = new LinkedHashSet<>();
            // Scans from the last checkbox to the first, so the result lists the chosen roles in
            // reverse of the sorted display order. Disabled boxes are never ticked, so expired
            // roles are not returned.
            for (int i = rolePanel.getComponentCount() - 1; i >= 0; i--) {
                Component comp = rolePanel.getComponent(i);
                if(comp instanceof RoleCheckBox) {
                    if (((RoleCheckBox) comp).isSelected()) {
                        resultRoles.add(((RoleCheckBox) comp).getRole());
                    }
                }
            }
            // An empty array means Done with nothing ticked, while null means cancelled or closed.
            return resultRoles.toArray(new Role[resultRoles.size()]);
        } else {
            return null;
        }
    }

    @Override
    public void actionPerformed(final ActionEvent e) {

        Object src = e.getSource();

        if (src == buOk) {
            stateOk = true;
            // Hiding the dialog releases the blocked setVisible(true) call in showDialog.
            setVisible(false);
        } else if (src == buCancel) {
            stateOk = false;
            setVisible(false);
        } else if (src == buReset) {
            // Clear also unticks disabled boxes, while All and Revert touch only enabled ones.
            for (int i = rolePanel.getComponentCount() - 1; i >= 0; i--) {
                Component comp = rolePanel.getComponent(i);
                if (comp instanceof RoleCheckBox) {
                    ((RoleCheckBox) comp).setSelected(false);
                }
            }
        } else if (src == buAll) {
            // Each critical box ticked here unticks the other critical boxes through its item
            // listener. Because the scan runs bottom-up, the enabled critical role nearest the top
            // is the one left ticked.
            for (int i = rolePanel.getComponentCount() - 1; i >= 0; i--) {
                Component comp = rolePanel.getComponent(i);
                if (comp instanceof RoleCheckBox && comp.isEnabled()) {
                    ((RoleCheckBox) comp).setSelected(true);
                }
            }
        } else if (src == buRevert) {
            // Disabled boxes are skipped, so an expired role stays unticked even if it was in the
            // original selection.
            for (int i = rolePanel.getComponentCount() - 1; i >= 0; i--) {
                Component comp = rolePanel.getComponent(i);
                // Revert matches the whole name, so an original "role1" does not reselect "role10".
                if (comp instanceof RoleCheckBox && comp.isEnabled()) {
                    ((RoleCheckBox) comp).setSelected(inOriginal(((RoleCheckBox) comp).getText()));
                }
            }
        }
    }

    private void initComponents() {

        setResizable(true);
        // Pressing Enter in the dialog triggers Done.
        getRootPane().setDefaultButton(buOk);

        buOk.addActionListener(this);
        buCancel.addActionListener(this);
        buAll.addActionListener(this);
        buReset.addActionListener(this);
        buRevert.addActionListener(this);

        rolePanel.setBackground(Color.WHITE);
        rolePanel.setLayout(new BoxLayout(rolePanel, BoxLayout.Y_AXIS));
        final JScrollPane scroll = new JScrollPane(rolePanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                                                   JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setPreferredSize(new Dimension(250, 250));

        // Done is left out and keeps the default margin.
        final JButton[] list = new JButton[]{buReset, buRevert, buCancel, buAll};
        for (JButton but : list) {
            but.setMargin(new Insets(2, 2, 2, 2));
        }

        final int gap = 3;
        final JPanel actions = new JPanel(new GridBagLayout());
        actions.add(buReset, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                                    new Insets(gap, gap, gap, gap), 0, 0));
        actions.add(buRevert, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                                                     GridBagConstraints.BOTH, new Insets(gap, gap, gap, gap), 0, 0));
        actions.add(buAll, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                                  new Insets(gap, gap, gap, gap), 0, 0));
        actions.add(buCancel, new GridBagConstraints(3, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                                                     GridBagConstraints.BOTH, new Insets(gap, gap, gap, gap), 0, 0));
        // Done spans all four columns on a second row below the smaller buttons.
        actions.add(buOk, new GridBagConstraints(0, 1, 4, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                                 new Insets(6, 6, 6, 6), 0, 0));
        getContentPane().setLayout(new GridBagLayout());
        getContentPane().add(new JLabel("Select Roles You Want To Use:"),
                             new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                                                    GridBagConstraints.NONE, new Insets(12, 12, 6, 6), 0, 0));
        // Only the scroll pane has vertical weight, so resizing the dialog gives the extra height
        // to the role list.
        getContentPane().add(scroll,
                             new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER,
                                                    GridBagConstraints.BOTH, new Insets(6, 12, 6, 12), 0, 0));
        timeMemo.setAlignmentX(Component.CENTER_ALIGNMENT);
        getContentPane().add(timeMemo,
                             new GridBagConstraints(0, 2, 1, 1, 1, 0, GridBagConstraints.CENTER,
                                                    GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
        getContentPane().add(actions,
                             new GridBagConstraints(0, 3, 1, 1, 1, 0, GridBagConstraints.EAST,
                                                    GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));

        // Packing here gives the three-argument showDialog a real size to centre on.
        pack();
    }

    /**
     * Compares names only, so a different Role object with the same name still counts as original.
     */
    private boolean inOriginal(String text) {
        for (Role role : originalSelection) {
            if (text.equals(role.getName())) {
                return true;
            }
        }
        return false;
    }

    private Role[] sortRolesByName(Role[] roles) {
        // Ignores case, so "MCS-role1" sorts before "role1".
        Arrays.sort(roles, (r1, r2) -> r1.getName().compareToIgnoreCase(r2.getName()));
        return roles;
    }

    private class RoleCheckBox extends JCheckBox implements ItemListener {

        private static final long serialVersionUID = 2158983086298006219L;
        private final Role role;
        private final Date sessionStart;

        RoleCheckBox(final Date sessionStart, final Role role, boolean selected) {
            super(role.getName());
            this.role = role;
            this.sessionStart = sessionStart;
            init(selected);
        }

        @Override
        public void itemStateChanged(ItemEvent e) {
            // Only critical boxes carry this listener, so it runs when a critical role is ticked
            // or unticked; unticking does nothing here.
            if (isSelected()) {
                // only one critical role may be selected at a time
                for (int i = rolePanel.getComponentCount() - 1; i >= 0; i--) {
                    Component comp = rolePanel.getComponent(i);
                    if (comp instanceof RoleCheckBox && comp != this) {
                        if (((RoleCheckBox) comp).getRole().isCritical() && ((RoleCheckBox) comp).isSelected()) {
                            ((RoleCheckBox) comp).setSelected(false);
                        }
                    }
                }
            }
        }

        private void init(boolean selected) {

            setOpaque(false);

            setText(role.getName());
            if (role.isCritical()) {
                setForeground(CRITICAL_ROLE_COLOR);
                // Registered before the first setSelected below, so a preselected critical role
                // unticks any critical box already in the panel. With two critical roles
                // preselected, only the later one in sorted order stays ticked.
                getModel().addItemListener(this);
            }

            boolean shouldBeSelected = selected;
            // Roles without a defined lifetime are never disabled here.
            if (role.isLifetimeDefined()) {
                long deltaMinutes = ((System.currentTimeMillis() - sessionStart.getTime()) / 1000) / 60;
                // The lifetime is compared with whole minutes since session start.
                if (role.getLifetime() <= deltaMinutes) {
                    // Example: a role with lifetime 20 in a session that started 25 minutes ago
                    // gives 20 <= 25, so its box is disabled and unticked whatever the
                    // preselection said.
                    setEnabled(false);
                    shouldBeSelected = false;
                }
            }

            setSelected(shouldBeSelected);
        }

        private Role getRole() {
            return role;
        }
    }
}
