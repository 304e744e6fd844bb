/*
 * Reacts to phone call state changes by switching vibration through Servizio's static methods:
 * idle turns it back on, while ringing or off-hook turns it off. onCallStateChanged only logs, and
 * the switching happens as a side effect of tipoStato building the log text.
 */
package it.fennevan.smartscreenoffpro.ricevitori;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import it.android.smartscreenoffpro.Servizio;

/**
 * Classe per l'ascolto del telefono.
 * Permette di attivare/disattivare la vibrazione in base
 * allo stato della telefonata.
 *
 */

public class ListenToPhoneState extends PhoneStateListener {

    @Override
    public void onCallStateChanged(final int state,final String incomingNumber){
        Log.i("CHIAMATE", "Stato cambiato: "+tipoStato(state));
    }

    private String tipoStato(int stato){
        switch (stato){
            case TelephonyManager.CALL_STATE_IDLE:
                Servizio.attivaVibrazione();
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                Servizio.disattivaVibrazione();
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                Servizio.disattivaVibrazione();
                break;
        }
        // Returns the raw numeric state, so the log reads like "Stato cambiato: 1"; a state
        // outside the three cases changes nothing but is still logged.
        return Integer.toString(stato);

    }

}
