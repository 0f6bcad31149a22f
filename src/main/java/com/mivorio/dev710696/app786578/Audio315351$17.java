package com.mivorio.dev710696.app786578;

final class Audio315351$17 implements TrackInfoListener
{
   final Audio315351 owner;
   final AudioItem audioItem;

   Audio315351$17(Audio315351 audio315351, AudioItem audioitem)
   {
      owner = audio315351;
      audioItem = audioitem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackinfo)
   {
      // Dialog 3 is closed before dialog 2 opens with the collected fields.
      owner.removeDialog(3);
      owner.stopThread();
      owner.trackInfoTitle = audioItem.title;
      if (trackinfo != null)
      {
         // Title and description always come from audioItem.
         owner.trackInfoArtist = trackinfo.artist;
         owner.trackInfoAlbum = trackinfo.album;
         owner.trackInfoYear = trackinfo.year;
      }
      else
      {
         // With no track info, the artist, album and year are blanked so values from an earlier
         // track do not show.
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
      }
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = audioItem.description;
      owner.registerTrack();
      owner.showingTrackInfo = true;
      owner.stopPlayCounter();
      owner.showDialog(2);
   }
}
