package com.mivorio.dev710696.app786578;

import android.widget.Toast;

final class Audio315351$19 implements Runnable
{
   final Audio315351 owner;

   Audio315351$19(Audio315351 audio315351)
   {
      owner = audio315351;
   }

   @Override
   public final void run()
   {
      owner.removeDialog(3);
      // Dialog 3 closes and a long toast is shown, since duration 1 is LENGTH_LONG.
      Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
   }
}
