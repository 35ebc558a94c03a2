package br.veldato.CantoCodornaDeNordeste;

/**
 * Stand-in for the app's audio player, which is not part of this project: the playlist service
 * tells it of each playlist loaded or expanded, and it only keeps that playlist.
 */
class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
