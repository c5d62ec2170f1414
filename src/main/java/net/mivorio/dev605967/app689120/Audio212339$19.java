package net.mivorio.dev605967.app689120;

import android.widget.Toast;

final class Audio212339$19 implements Runnable {
    final Audio212339 audio;

    Audio212339$19(final Audio212339 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public void run() {
        audio.removeDialog(3);
        // The duration value 1 equals Toast.LENGTH_LONG. Dialog 3 is closed first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
