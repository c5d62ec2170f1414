package net.mivorio.dev605967.app689120;

import android.widget.Toast;

final class Audio212322$19 implements Runnable {
    final Audio212322 this$0;
    
    Audio212322$19(final Audio212322 this$0) {
        super();
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast. No track fields are changed.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
