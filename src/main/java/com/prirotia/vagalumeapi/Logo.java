/*
 * Builds a Swing panel holding a single label that shows a bundled icon beside two lines of HTML
 * attribution text. The constructor runs initComponents once to set up the label and a GroupLayout
 * that sizes the panel to the label.
 */
package com.prirotia.vagalumeapi;

import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class Logo extends JPanel {

    public Logo() {
        initComponents();
    }

    private void initComponents() {

        jLabel = new JLabel();
        jLabel.setFont(new Font("Tahoma", 0, 12));
        jLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabel.setIcon(new ImageIcon(getClass().getResource("/com/prirotia/vagalumeapi/icon.png")));
        jLabel.setText("<html>Pesquisa realizada pela API do Vagalume<br><span style=\"color:blue\"><u>http://www.vagalume.com.br/<u></span>");
        jLabel.setVerticalAlignment(SwingConstants.BOTTOM);
        jLabel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        // The text sits to the left of the icon and both align to the bottom edge, so the icon
        // ends up at the label's right side.
        jLabel.setHorizontalTextPosition(SwingConstants.LEFT);
        jLabel.setVerticalTextPosition(SwingConstants.BOTTOM);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Passing PREFERRED_SIZE as both minimum and maximum keeps the label at its preferred size
        // when the panel is resized.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE));
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE));
    }                      
    private JLabel jLabel;
}
