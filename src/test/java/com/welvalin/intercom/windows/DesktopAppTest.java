package com.welvalin.intercom.windows;

import static com.welvalin.intercom.windows.Fixture.await;
import static com.welvalin.intercom.windows.Fixture.edt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvalin.intercom.stubs.Central;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DesktopAppTest {
    Central central;
    DesktopApp app;

    @BeforeEach void start() throws Exception { central = Fixture.central(); }

    @AfterEach void stop() throws Exception {
        if (app != null) edt(() -> { app.session.close(); if (app.control != null) app.control.close(); app.frame.dispose(); });
        central.close();
    }

    /**
     * Searches the component tree depth first. With text null, the first component of the type
     * matches; otherwise only a button with exactly that label matches.
     */
    static <T extends Component> T find(Container root, Class<T> type, String text) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && (text == null || c instanceof AbstractButton b && b.getText().equals(text))) return type.cast(c);
            if (c instanceof Container child) { T found = find(child, type, text); if (found != null) return found; }
        }
        return null;
    }

    /**
     * If no button has this label, find returns null and the click throws inside invokeAndWait.
     */
    void click(String text) throws Exception { edt(() -> find(app.frame, AbstractButton.class, text).doClick()); }

    /** Opens the app and logs in as ana through the login form. */
    void connect() throws Exception {
        edt(() -> { DesktopApp.theme(); app = new DesktopApp(); app.open(); });
        edt(() -> { app.username.setText("ana"); app.password.setText("ana-2026"); app.host.setText(Fixture.HOST); app.port.setText("" + Fixture.PORT); });
        click("Entrar");
        // Being connected is not enough on its own; the test also waits until the Desconectar
        // button has appeared.
        await(() -> app.session.connected && find(app.frame, AbstractButton.class, "Desconectar") != null);
    }

    @Test void startsOnTheLoginScreen() throws Exception {
        // main builds its own window rather than app's, so here app stays null. That window is
        // found through Frame.getFrames() and disposed in this test, because teardown only handles
        // app.
        DesktopApp.main(new String[0]);
        await(() -> {
            for (Frame f : Frame.getFrames())
                if (f.isShowing() && f instanceof JFrame j && find(j, AbstractButton.class, "Entrar") != null
                    && find(j, AbstractButton.class, "Importar convite") != null) { f.dispose(); return true; }
            return false;
        });
    }

    @Test void companionControlDrivesTheSession() throws Exception {
        connect();
        click("Configurações");
        // The sound stand-in's device is listed besides the default.
        edt(() -> assertTrue(find(app.frame, JComboBox.class, null).getItemCount() > 1));
        click("Ativar controle");
        assertNotNull(app.control);
        // The token is the one the session stored under controlToken when control was switched on.
        String url = "http://127.0.0.1:" + app.control.port(), token = app.session.prefs.get("controlToken", "");

        try (var bruno = new Fixture.Peer("bruno", "bruno-2026", "Producao")) {
            // A wrong token gets 401 and the press never reaches the session, so the microphone
            // stays closed.
            assertEquals(401, call(url + "/control", "wrong", "{\"action\":\"press\",\"target\":\"group\",\"name\":\"Producao\"}").statusCode());
            assertFalse(app.session.ptt.microphoneOpen());

            var pressed = call(url + "/control", token, "{\"action\":\"press\",\"target\":\"group\",\"name\":\"Producao\"}");
            assertEquals(200, pressed.statusCode());
            assertTrue(new JSONObject(pressed.body()).getBoolean("connected"));
            // The peer listening to Producao receives audio from ana, which shows the press really
            // went out.
            assertEquals("ana", bruno.next("audio").getString("user"));
            var status = new JSONObject(call(url + "/status", token, null).body());
            assertTrue(status.getBoolean("talking"));
            assertEquals("group:Producao", status.getString("target"));

            var released = new JSONObject(call(url + "/control", token, "{\"action\":\"release\"}").body());
            assertFalse(released.getBoolean("talking"));
            // A body that is not JSON gives 400. An unknown action makes the handler throw and
            // gives 409 with an error field, and an unknown path gives 404.
            assertEquals(400, call(url + "/control", token, "not json").statusCode());
            var unknown = call(url + "/control", token, "{\"action\":\"jump\"}");
            assertEquals(409, unknown.statusCode());
            assertTrue(new JSONObject(unknown.body()).has("error"));
            assertEquals(404, call(url + "/other", token, null).statusCode());
        }
        click("Desativar controle");
        // Once control is switched off the port no longer answers, so the client throws
        // IOException.
        assertThrows(IOException.class, () -> call(url + "/status", token, null));
    }

    static HttpResponse<String> call(String url, String token, String body) throws Exception {
        // With no body the builder stays a GET, which is what /status expects.
        var request = HttpRequest.newBuilder(URI.create(url)).header("Authorization", "Bearer " + token);
        if (body != null) request.POST(HttpRequest.BodyPublishers.ofString(body));
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test void focusLossAndClosingEndAMomentaryTalk() throws Exception {
        connect();
        edt(() -> app.session.press("group", "Producao", "group:Producao", false));
        // The momentary press made just above is released when the window loses focus.
        edt(() -> app.frame.dispatchEvent(new WindowEvent(app.frame, WindowEvent.WINDOW_LOST_FOCUS)));
        assertFalse(app.session.ptt.microphoneOpen());

        // With a tray icon, closing only hides the window; the icon brings it back.
        assertNotNull(app.tray);
        edt(() -> app.session.press("group", "Producao", "group:Producao", false));
        edt(() -> app.frame.dispatchEvent(new WindowEvent(app.frame, WindowEvent.WINDOW_CLOSING)));
        // Closing ends the talk as well, and leaves the window hidden rather than disposed.
        assertFalse(app.session.ptt.microphoneOpen() || app.frame.isVisible());
        // The tray icon's first action listener is invoked directly, as a click would, to show the
        // window again.
        edt(() -> app.tray.getActionListeners()[0].actionPerformed(new ActionEvent(app.tray, 0, "")));
        await(() -> app.frame.isVisible() && app.session.connected);
        // The icon is removed from the system tray here, because teardown does not remove it.
        edt(() -> java.awt.SystemTray.getSystemTray().remove(app.tray));
    }
}
