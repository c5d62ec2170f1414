package net.mivorio.dev605967.app689120;

import android.widget.Toast;

final class Audio212262$19 implements Runnable {
  final Audio212262 this$0;

  Audio212262$19(Audio212262 activity) {
    this.this$0 = activity;
  }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    // The progress dialog is removed first. 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
