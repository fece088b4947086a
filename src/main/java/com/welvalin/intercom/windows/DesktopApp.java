/*
 * A Swing desktop window for an intercom client that shows one of three screens (login form,
 * connected conversation or settings) and can keep running behind a system tray icon. Each screen
 * is rebuilt from the state of a Session object. render() is the only builder: it clears the
 * per-screen widget references (people, talk, status), then one screen method fills them in, and
 * refreshLabels() only updates those references in place. Session reports changes through its
 * changed callback, which runs refresh(). A change in connection state or profile revision
 * triggers a full rebuild; any other change, and a 150 ms timer, only update labels. The settings
 * screen can start a ControlServer whose commands run on the Swing event thread with a five-second
 * wait.
 */
package com.welvalin.intercom.windows;

import com.formdev.flatlaf.FlatDarkLaf;
import com.welvalin.intercom.WireClient;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.datatransfer.StringSelection;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.IntConsumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import org.json.JSONObject;

public final class DesktopApp {
    /**
     * Shared palette for the theme and widgets; BG is also painted behind the scroll viewport so
     * the window has no light gaps.
     */
    static final Color BG = new Color(9,15,21), PANEL = new Color(24,33,45), GREEN = new Color(102,230,166), TEXT = new Color(237,245,246), MUTED = new Color(154,168,184);
    final Session session = new Session();
    final JFrame frame = new JFrame("FTTV INTERCOM · Cliente Windows");
    /**
     * content, status and talk are replaced on every render. showingConnected records
     * session.connected at the last render so refresh() can detect a change. people maps a user
     * name to the status label built for it by conversation().
     */
    JPanel content; JLabel status; JButton talk; boolean showingConnected, settings; final Map<String,JLabel> people=new HashMap<>();
    /**
     * The login fields exist only after login() has run once, which is why saveFields checks
     * username for null. tray stays null when there is no system tray or adding the icon failed.
     * control is null whenever the HTTP control server is off.
     */
    JTextField username,host,port; JPasswordField password; JComboBox<String> mode; TrayIcon tray; ControlServer control; final Image logo=new ImageIcon(DesktopApp.class.getResource("/brand.png")).getImage();
    /**
     * The session.profileRevision shown by the last render; a different value makes refresh()
     * rebuild the screen.
     */
    private int shownProfile;

    /**
     * The theme and window are created on the event thread, and any startup exception is shown in
     * a dialog.
     */
    public static void main(String[] args){SwingUtilities.invokeLater(()->{try{theme();new DesktopApp().open();}catch(Exception e){JOptionPane.showMessageDialog(null,"Não foi possível abrir o FTTV INTERCOM: "+e.getMessage());}});}
    static void theme(){FlatDarkLaf.setup();UIManager.put("Component.arc",18);UIManager.put("Button.arc",18);UIManager.put("TextComponent.arc",14);UIManager.put("Panel.background",BG);UIManager.put("Label.foreground",TEXT);UIManager.put("Component.focusColor",GREEN);for(String s:new String[]{"TextField","PasswordField","ComboBox","Button"})UIManager.put(s+".background",new Color(38,49,61));}

    /**
     * DO_NOTHING_ON_CLOSE hands the close decision to the window listener below.
     */
    void open(){frame.setIconImage(logo);frame.setSize(660,860);frame.setMinimumSize(new Dimension(540,600));frame.setLocationRelativeTo(null);frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        // With a tray icon, closing only hides the window after ending momentary talk, so the
        // session stays alive; without one, closing exits the program.
        frame.addWindowListener(new WindowAdapter(){public void windowClosing(WindowEvent e){if(tray!=null){session.stopMomentary();frame.setVisible(false);}else exit();}});
        // A mouse or space release that happens after focus moves to another window never reaches
        // the PTT listeners, so losing window focus stops momentary talk here instead.
        frame.addWindowFocusListener(new WindowAdapter(){public void windowLostFocus(WindowEvent e){session.stopMomentary();}});
        // The change callback is wired before the first render. The timer keeps tally, speaking
        // and PTT labels current even when Session sends no change notice.
        session.changed=this::refresh;setupTray();render();new Timer(150,e->refreshLabels()).start();frame.setVisible(true);}

    /**
     * Tray menu events arrive on the AWT thread, so each action is re-posted with invokeLater
     * before it touches Swing or the session. "Configurações" saves the login fields before it
     * switches screens. If adding the icon throws AWTException, tray is reset to null and closing
     * the window exits instead of hiding.
     */
    void setupTray(){if(!SystemTray.isSupported())return;PopupMenu m=new PopupMenu();MenuItem showItem=new MenuItem("Mostrar FTTV INTERCOM"),s=new MenuItem("Configurações"),p=new MenuItem("Fechar PTT"),d=new MenuItem("Desconectar"),q=new MenuItem("Sair");showItem.addActionListener(e->SwingUtilities.invokeLater(this::show));s.addActionListener(e->SwingUtilities.invokeLater(()->{saveFields();settings=true;render();show();}));p.addActionListener(e->SwingUtilities.invokeLater(session::stop));d.addActionListener(e->SwingUtilities.invokeLater(session::disconnect));q.addActionListener(e->SwingUtilities.invokeLater(this::exit));m.add(showItem);m.add(s);m.add(p);m.add(d);m.addSeparator();m.add(q);try{tray=new TrayIcon(logo,"FTTV INTERCOM",m);tray.setImageAutoSize(true);tray.addActionListener(e->SwingUtilities.invokeLater(this::show));SystemTray.getSystemTray().add(tray);}catch(AWTException e){tray=null;}}
    void show(){frame.setVisible(true);frame.setExtendedState(Frame.NORMAL);frame.toFront();}
    /**
     * Closes the session, then the control server, then removes the tray icon before disposing the
     * frame and ending the JVM.
     */
    void exit(){session.close();if(control!=null)control.close();if(tray!=null)SystemTray.getSystemTray().remove(tray);frame.dispose();System.exit(0);}

    /**
     * A vertical BoxLayout panel that scrolls vertically only; it follows the viewport width but
     * keeps its own height.
     */
    static final class Column extends JPanel implements Scrollable{
        Column(){setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));setBackground(BG);}
        /**
         * Forces every child to left alignment (alignmentX 0), since BoxLayout places children
         * with mixed alignments at uneven offsets.
         */
        @Override protected void addImpl(Component c,Object o,int i){if(c instanceof JComponent j)j.setAlignmentX(0);super.addImpl(c,o,i);}
        /**
         * A minimum width of 0 lets a narrow window shrink the column instead of clipping it.
         */
        @Override public Dimension getMinimumSize(){return new Dimension(0,super.getMinimumSize().height);}
        /**
         * The height is capped at the preferred height so nested cards are not stretched
         * vertically by the parent BoxLayout.
         */
        @Override public Dimension getMaximumSize(){return new Dimension(Integer.MAX_VALUE,getPreferredSize().height);}
        @Override public Dimension getPreferredScrollableViewportSize(){return new Dimension(600,760);}
        @Override public int getScrollableUnitIncrement(Rectangle r,int o,int d){return 18;}
        @Override public int getScrollableBlockIncrement(Rectangle r,int o,int d){return 200;}
        @Override public boolean getScrollableTracksViewportWidth(){return true;}
        @Override public boolean getScrollableTracksViewportHeight(){return false;}
    }
    JPanel column(){return new Column();}
    JPanel row(){JPanel p=new JPanel(new FlowLayout(FlowLayout.LEFT,8,6));p.setOpaque(false);p.setAlignmentX(0);return p;}
    JLabel label(String t,int s,Color c){JLabel l=new JLabel(t);l.setForeground(c);l.setFont(new Font("Segoe UI",Font.PLAIN,s));l.setAlignmentX(0);return l;}
    /**
     * Every button runs its action inside a catch and routes failures to error(), so actions may
     * throw to report bad input.
     */
    JButton button(String t,Runnable r){JButton b=new JButton(t);b.setFont(new Font("Segoe UI",Font.PLAIN,16));b.setForeground(GREEN);b.setMargin(new Insets(12,18,12,18));b.addActionListener(e->{try{r.run();}catch(Exception x){error(x);}});return b;}
    /**
     * Stores the message from Session.error as the status, updates the labels at once, then shows
     * it in a dialog.
     */
    void error(Exception e){session.status=Session.error(e);refreshLabels();JOptionPane.showMessageDialog(frame,session.status,"FTTV INTERCOM",JOptionPane.INFORMATION_MESSAGE);}
    /**
     * Appends itself and a 16 px gap to content, so cards may only be created while render() is
     * building content, and call order is on-screen order.
     */
    JPanel card(){JPanel p=column();p.setOpaque(true);p.setBackground(PANEL);p.setBorder(new CompoundBorder(new LineBorder(new Color(39,53,67),1,true),new EmptyBorder(18,20,18,20)));p.setAlignmentX(0);content.add(p);content.add(Box.createVerticalStrut(16));return p;}

    /**
     * References are cleared first so refreshLabels never touches widgets from the previous
     * screen. The header button stops momentary talk and saves the login fields before toggling
     * settings. Screen choice: settings wins over conversation, which wins over login. The status
     * row is added after the screen, and refreshLabels() fills it at the end.
     */
    void render(){people.clear();talk=null;status=null;showingConnected=session.connected;content=column();content.setBorder(new EmptyBorder(22,24,22,24));JPanel b=row();b.add(label("FTTV INTERCOM",23,GREEN));b.add(button(settings?"Voltar":"Configurações",()->{session.stopMomentary();saveFields();settings=!settings;render();}));content.add(b);content.add(Box.createVerticalStrut(16));if(settings)settingsScreen();else if(session.connected)conversation();else login();status=label(session.status,13,MUTED);JPanel st=row();st.add(status);content.add(st);content.add(label("Windows beta 0.10 · Cliente gratuito",12,MUTED));JScrollPane sc=new JScrollPane(content);sc.setBorder(null);sc.getViewport().setBackground(BG);sc.getVerticalScrollBar().setUnitIncrement(18);frame.setContentPane(sc);frame.revalidate();frame.repaint();refreshLabels();}

    /**
     * Fields get a fixed 44 px height but may grow to the full card width.
     */
    void field(JPanel p,String t,JTextField f){p.add(label(t,13,MUTED));f.setFont(new Font("Segoe UI",Font.PLAIN,17));f.setMaximumSize(new Dimension(Integer.MAX_VALUE,44));f.setPreferredSize(new Dimension(420,44));f.setAlignmentX(0);f.setMinimumSize(new Dimension(80,44));p.add(f);p.add(Box.createVerticalStrut(12));}
    /**
     * Mode index 1 is Internet. Host and port are stored under separate keys per mode, with
     * default ports 443 and 49640, and switching mode loads the other pair. "Entrar" does nothing
     * while joining or connected. A non-numeric port throws in parseInt and reaches the error
     * dialog through button(). The password is taken as a char array, and the field is cleared
     * before login; it is never written to prefs. Unchecking auto-connect while neither connected
     * nor joining calls session.disconnect().
     */
    void login(){JPanel top=row();top.add(new JLabel(new ImageIcon(logo.getScaledInstance(100,100,Image.SCALE_SMOOTH))));top.add(label("Sua equipe, na mesma conversa.",19,TEXT));content.add(top);JPanel form=card();mode=new JComboBox<>(new String[]{"Rede local","Internet"});mode.setSelectedIndex(session.prefs.getBoolean("internet",false)?1:0);form.add(mode);form.add(Box.createVerticalStrut(16));username=new JTextField(session.prefs.get("username",""));password=new JPasswordField();host=new JTextField(session.prefs.get(mode.getSelectedIndex()==1?"remoteHost":"localHost",""));port=new JTextField(session.prefs.get(mode.getSelectedIndex()==1?"remotePort":"localPort",mode.getSelectedIndex()==1?"443":"49640"));field(form,"Usuário",username);field(form,"Senha",password);field(form,"Endereço do Mac Server ou da ponte HTTPS",host);field(form,"Porta",port);mode.addActionListener(e->{boolean r=mode.getSelectedIndex()==1;session.prefs.putBoolean("internet",r);host.setText(session.prefs.get(r?"remoteHost":"localHost",""));port.setText(session.prefs.get(r?"remotePort":"localPort",r?"443":"49640"));});JCheckBox auto=new JCheckBox("Auto Connect após uma queda",session.prefs.getBoolean("auto",true));auto.setOpaque(false);auto.addActionListener(e->{session.prefs.putBoolean("auto",auto.isSelected());if(!auto.isSelected()&&!session.connected&&!session.joining)session.disconnect();});form.add(auto);JPanel actions=row();actions.add(button("Entrar",()->{if(session.joining||session.connected)return;int p=Integer.parseInt(port.getText().trim());if(p<1||p>65535||username.getText().trim().isEmpty()||host.getText().trim().isEmpty())throw new IllegalArgumentException("Confira usuário, endereço e porta.");saveFields();char[] pw=password.getPassword();password.setText("");session.login(username.getText().trim(),pw,host.getText().trim(),p,mode.getSelectedIndex()==1);}));actions.add(button("Importar convite",this::importInvite));actions.add(button("Cancelar",session::disconnect));form.add(actions);form.add(label("A senha não é salva nesta versão beta.",12,MUTED));}
    /**
     * Skipped when the login form was never built, when the last render showed the conversation,
     * or while in settings. Host and port are written under the keys of the currently selected
     * mode.
     */
    void saveFields(){if(username==null||showingConnected||settings)return;boolean r=mode.getSelectedIndex()==1;session.prefs.put("username",username.getText());session.prefs.put(r?"remoteHost":"localHost",host.getText());session.prefs.put(r?"remotePort":"localPort",port.getText());}
    /**
     * Reads at most 16384 bytes of the chosen file through WireClient.readBounded, decodes them as
     * UTF-8 JSON and passes the result to session.imported. Any failure, including bad JSON, goes
     * to error().
     */
    void importInvite(){JFileChooser c=new JFileChooser();if(c.showOpenDialog(frame)==JFileChooser.APPROVE_OPTION){try(InputStream in=Files.newInputStream(c.getSelectedFile().toPath())){byte[] data=WireClient.readBounded(in,16384);session.imported(WireClient.Access.from(new JSONObject(new String(data,StandardCharsets.UTF_8))));}catch(Exception e){error(e);}}}

    /**
     * The talk button's own action is empty; transmitting is driven only by the listeners that
     * ptt() attaches, under source "main".
     */
    void conversation(){JPanel who=card();who.add(label(session.user,30,TEXT));who.add(label(session.serverName,16,MUTED));who.add(button("Desconectar",session::disconnect));JPanel talkCard=card();talk=button("SEGURE PARA FALAR",()->{});talk.setBackground(GREEN);talk.setForeground(BG);talk.setFont(new Font("Segoe UI",Font.BOLD,25));talk.setPreferredSize(new Dimension(480,120));talk.setMaximumSize(new Dimension(Integer.MAX_VALUE,120));ptt(talk,"ptt","","main");talkCard.add(talk);talkCard.add(Box.createVerticalStrut(10));talkCard.add(label("Dois toques travam. Toque novamente para encerrar.",13,MUTED));talkCard.add(button("Encerrar transmissão",session::stop));
        // Channels are listed alphabetically. The select box and the channel button are enabled
        // only when the user can talk on that channel, and the "Ouvir" box only when they can
        // listen. The select boxes edit session.selectedGroups directly. Each channel gets its own
        // source, "group:" plus its name, so releases match their presses.
        JPanel groups=card();groups.add(label("CANAIS · selecionar / falar / ouvir",14,MUTED));ArrayList<String> gs=new ArrayList<>(session.permissions.keySet());Collections.sort(gs);for(String g:gs){JPanel r=row();JCheckBox ms=new JCheckBox();ms.setToolTipText("Selecionar "+g);ms.setOpaque(false);ms.setEnabled(session.can(g,"talk"));ms.setSelected(session.selectedGroups.contains(g));ms.addActionListener(e->{if(ms.isSelected())session.selectedGroups.add(g);else session.selectedGroups.remove(g);});r.add(ms);JButton b=button(g,()->{});b.setEnabled(session.can(g,"talk"));ptt(b,"group",g,"group:"+g);r.add(b);JCheckBox ls=new JCheckBox("Ouvir",session.listening.contains(g));ls.setOpaque(false);ls.setEnabled(session.can(g,"listen"));ls.addActionListener(e->session.listen(g,ls.isSelected()));r.add(ls);groups.add(r);}
        // Users appear in session.users order. Each status label is registered in people so
        // refreshLabels can update it.
        JPanel users=card();users.add(label("USUÁRIOS · segure para falar diretamente",14,MUTED));for(String u:session.users){JPanel r=row();JCheckBox check=new JCheckBox();check.setOpaque(false);check.setToolTipText("Selecionar "+u);check.setSelected(session.selectedUsers.contains(u));check.addActionListener(e->{if(check.isSelected())session.selectedUsers.add(u);else session.selectedUsers.remove(u);});r.add(check);JButton b=button(u,()->{});ptt(b,"user",u,"user:"+u);r.add(b);JLabel st=label("",13,MUTED);people.put(u,st);r.add(st);users.add(r);}}

    /**
     * Mouse: a press within 300 ms of the previous release counts as a double tap, for example a
     * release at t=0 and a press at t=250 ms. held ensures a release is only sent after a press
     * was accepted. Keyboard: held suppresses space auto-repeat, and the keyboard never reports a
     * double tap. A space released after the button lost focus never reaches it, so focus loss
     * clears held.
     */
    void ptt(JButton b,String kind,String name,String source){b.addMouseListener(new MouseAdapter(){long up;boolean held;public void mousePressed(MouseEvent e){if(!SwingUtilities.isLeftMouseButton(e)||!b.isEnabled())return;held=true;boolean dbl=System.nanoTime()-up<300_000_000L;try{session.press(kind,name,source,dbl);}catch(Exception x){error(x);}}public void mouseReleased(MouseEvent e){if(held){held=false;up=System.nanoTime();session.release(source);}}});var keys=new KeyAdapter(){boolean held;public void keyPressed(KeyEvent e){if(e.getKeyCode()!=KeyEvent.VK_SPACE||held)return;held=true;try{session.press(kind,name,source,false);}catch(Exception x){error(x);}}public void keyReleased(KeyEvent e){if(e.getKeyCode()==KeyEvent.VK_SPACE){held=false;session.release(source);}}};b.addKeyListener(keys);b.addFocusListener(new FocusAdapter(){public void focusLost(FocusEvent e){keys.held=false;}});}

    /**
     * Per-channel sliders appear only while connected: listening from -60 to 12 dB, transmit from
     * -20 to 12 dB. A control token shorter than 32 characters is replaced by two concatenated
     * UUID strings (72 characters) and saved. Port and LAN settings are locked while the server
     * runs. Each incoming command is wrapped in a FutureTask posted to the event thread, and the
     * server thread waits up to 5 s; on timeout or failure it cancels without interrupting and
     * throws a generic message. Port and LAN are saved only after the server opens, and render()
     * then redraws the button label.
     */
    void settingsScreen(){JPanel av=card();av.add(label("Áudio deste computador",23,TEXT));device(av,"Microfone",true,"input");device(av,"Saída / fone",false,"output");slider(av,"Ganho do microfone",-20,12,session.prefs.getDouble("mic",0),v->session.master("mic",v));slider(av,"Volume de escuta",-60,12,session.prefs.getDouble("volume",0),v->session.master("volume",v));av.add(button("Aplicar / reconectar áudio",session::restartAudio));av.add(label("Use fone para evitar retorno. Troca de dispositivo fecha o PTT.",12,MUTED));if(session.connected)for(String g:new TreeSet<>(session.permissions.keySet())){JPanel c=card();c.add(label(g,20,TEXT));if(session.can(g,"listen"))slider(c,"Escuta",-60,12,session.rx.getOrDefault(g,0.0),v->session.channelLevel(g,"rx",v));if(session.can(g,"talk"))slider(c,"Transmissão",-20,12,session.tx.getOrDefault(g,0.0),v->session.channelLevel(g,"tx",v));}JPanel c=card();c.add(label("Companion / controle HTTP",23,TEXT));JTextField p=new JTextField(session.prefs.get("controlPort","49641"));field(c,"Porta",p);JCheckBox lan=new JCheckBox("Permitir outros computadores da rede",session.prefs.getBoolean("controlLAN",false));lan.setOpaque(false);c.add(lan);p.setEnabled(control==null);lan.setEnabled(control==null);String token=session.prefs.get("controlToken","");if(token.length()<32){token=UUID.randomUUID().toString()+UUID.randomUUID();session.prefs.put("controlToken",token);}String shownToken=token;c.add(button("Copiar token",()->Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(shownToken),null)));c.add(button(control==null?"Ativar controle":"Desativar controle",()->{if(control!=null){control.close();control=null;}else{int port=Integer.parseInt(p.getText().trim());if(port<1||port>65535)throw new IllegalArgumentException("Porta inválida.");try{control=new ControlServer(port,lan.isSelected(),shownToken,command->{FutureTask<JSONObject> task=new FutureTask<>(()->session.control(command));SwingUtilities.invokeLater(task);try{return task.get(5,TimeUnit.SECONDS);}catch(Exception e){task.cancel(false);throw new IllegalStateException("Não foi possível executar o comando.");}});}catch(IOException e){throw new IllegalStateException("Não foi possível abrir a porta de controle.",e);}session.prefs.put("controlPort",p.getText().trim());session.prefs.putBoolean("controlLAN",lan.isSelected());}render();}));c.add(label(control==null?"Controle desativado":"Controle ativo · porta "+control.port(),14,GREEN));c.add(label("POST /control · GET /status · Authorization: Bearer TOKEN",12,MUTED));c.add(label("Somente rede local. Os comandos são iguais aos do Cliente Mac.",12,MUTED));}
    /**
     * The saved id selects the matching device; if none matches, the combo box keeps its first
     * entry. Changing the selection stops PTT first, then saves the id. The "Aplicar" button calls
     * restartAudio.
     */
    void device(JPanel c,String title,boolean in,String key){c.add(label(title,14,MUTED));List<AudioEngine.Device> devices=AudioEngine.devices(in);JComboBox<AudioEngine.Device> box=new JComboBox<>(devices.toArray(new AudioEngine.Device[0]));String saved=session.prefs.get(key,"");for(int i=0;i<devices.size();i++)if(devices.get(i).id().equals(saved))box.setSelectedIndex(i);box.addActionListener(e->{session.stop();session.prefs.put(key,((AudioEngine.Device)box.getSelectedItem()).id());});c.add(box);c.add(Box.createVerticalStrut(12));}
    /**
     * The initial value is cast to int, so -3.7 dB shows as -3. Every change event, including
     * those during a drag, relabels the slider and calls the consumer.
     */
    void slider(JPanel p,String title,int min,int max,double v,IntConsumer changed){JLabel l=label(title+": "+(int)v+" dB",14,TEXT);p.add(l);JSlider s=new JSlider(min,max,(int)v);s.setOpaque(false);s.addChangeListener(e->{l.setText(title+": "+s.getValue()+" dB");changed.accept(s.getValue());});p.add(s);}

    /**
     * A change in connection state also leaves settings, so a dropped connection seen from
     * settings returns to the login screen.
     */
    void refresh(){if(showingConnected!=session.connected){settings=false;render();}else if(shownProfile!=session.profileRevision){shownProfile=session.profileRevision;render();}else refreshLabels();}
    /**
     * While connected, tally "program" draws an 8 px red border and adds "NO AR" to the title;
     * "preview" draws a green border. Labels check latched before transmitting. For each user,
     * speaking wins over online, and anyone else shows Offline.
     */
    void refreshLabels(){String t=session.tally;Color border=session.connected&&"program".equals(t)?new Color(216,58,58):session.connected&&"preview".equals(t)?GREEN:null;frame.getRootPane().setBorder(border==null?null:BorderFactory.createLineBorder(border,8));frame.setTitle("FTTV INTERCOM · Cliente Windows"+(border==null?"":("program".equals(t)?"  ·  ● NO AR":"  ·  PREVIEW")));if(status!=null)status.setText(session.status);if(talk!=null){talk.setText(session.ptt.latched()?"PTT TRAVADO":session.ptt.transmitting()?"TRANSMITINDO":"SEGURE PARA FALAR");talk.setBackground(session.ptt.latched()?new Color(242,198,93):GREEN);}people.forEach((u,l)->{boolean v=session.speaking(u);l.setText(v?"● Falando":session.online.contains(u)?"Conectado":"Offline");l.setForeground(v?GREEN:MUTED);});if(tray!=null)tray.setToolTip("FTTV INTERCOM · "+(session.connected?(session.ptt.latched()?"PTT travado":session.ptt.transmitting()?"Transmitindo":session.serverName):"Desconectado"));}
}
