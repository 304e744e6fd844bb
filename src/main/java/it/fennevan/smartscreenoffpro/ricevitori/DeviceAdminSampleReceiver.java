package it.fennevan.smartscreenoffpro.ricevitori;

import android.app.admin.DeviceAdminReceiver;

/**
 * Ricevitore dell'amministratore del dispositivo: permette lo spegnimento dello schermo (lockNow).
 */
public class DeviceAdminSampleReceiver extends DeviceAdminReceiver {
}
