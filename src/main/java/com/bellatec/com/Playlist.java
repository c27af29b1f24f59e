/*
 * Holds one playlist as four index-aligned track lists and offers two ways to make one.
 * PlaylistExpander starts with empty lists; each expand copies them and appends unseen tracks, and
 * build wraps the current lists in a Playlist. PlaylistFile.load reads the binary form that write
 * produces, using an empty expander build to hold the tracks. Its volatile state lets another
 * thread end a load part-way. Playlist(PlaylistFile, Context) then takes over the loaded
 * playlist's fields.
 */
package com.bellatec.com;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks: the file, title, description and type of each track stand at the same
 * index of the four lists.
 */
public class Playlist
{
    String id;
    String folder;
    List<String> files;
    List<String> titles;
    List<String> descriptions;
    List<String> trackTypes;

    private Playlist(String playlistId, String playlistFolder, List<String> trackFiles, List<String> trackTitles, List<String> trackDescriptions, List<String> types)
    {
        id = playlistId;
        folder = playlistFolder;
        files = trackFiles;
        titles = trackTitles;
        descriptions = trackDescriptions;
        trackTypes = types;
    }

    /**
     * Shares the list objects of the file's playlist instead of copying them, so the file must
     * have been loaded or built from a playlist first.
     */
    Playlist(PlaylistFile file, Context context)
    {
        this(file.playlist.id, file.playlist.folder, file.playlist.files, file.playlist.titles, file.playlist.descriptions, file.playlist.trackTypes);
    }

    /**
     * Reads and writes one playlist file: id, folder, track count, then file, title, description
     * and type of each track.
     */
    static class PlaylistFile
    {
        enum PlaylistFileState {PENDING, RUNNING, FINISHED, FAILED, CANCELLED}

        /**
         * Volatile, so a state set from another thread is seen by the running load loop.
         */
        volatile PlaylistFileState state = PlaylistFileState.PENDING;
        long lastModified;
        private Playlist playlist;

        PlaylistFile()
        {
        }

        PlaylistFile(Playlist source)
        {
            playlist = source;
        }

        /**
         * Reads the app's private file. Reading stops early when a CANCEL sets the state to
         * CANCELLED.
         */
        void load(Context context, String fileName) throws IOException
        {
            state = PlaylistFileState.RUNNING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName))))
            {
                // The timestamp is taken from the stored file once it has opened.
                lastModified = context.getFileStreamPath(fileName).lastModified();
                // The order matters: id, then folder, matching write. build gives a Playlist that
                // holds the expander's empty lists, and the loop below fills them.
                Playlist read = new PlaylistExpander(in.readUTF(), in.readUTF()).build();
                int count = in.readInt();
                // A count of zero or less reads no tracks. Leaving RUNNING stops the loop only
                // after a whole track, so the four lists stay the same length.
                for (int i = 0; i < count && state == PlaylistFileState.RUNNING; i++)
                {
                    read.files.add(in.readUTF());
                    read.titles.add(in.readUTF());
                    read.descriptions.add(in.readUTF());
                    read.trackTypes.add(in.readUTF());
                }
                // Set even after a cancel, and then it holds the tracks read so far.
                playlist = read;
                // Only RUNNING moves to FINISHED, so a CANCELLED state set during the read is
                // kept.
                if (state == PlaylistFileState.RUNNING)
                    state = PlaylistFileState.FINISHED;
            }
            catch (IOException ioexception)
            {
                // A missing file, a truncated stream and bad UTF all end here as FAILED, and the
                // caller still receives the exception.
                state = PlaylistFileState.FAILED;
                throw ioexception;
            }
        }

        /**
         * Writes without closing or flushing, so the caller owns the stream. Each string must
         * encode to at most 65535 bytes for writeUTF.
         */
        void write(DataOutputStream out) throws IOException
        {
            out.writeUTF(playlist.id);
            out.writeUTF(playlist.folder);
            out.writeInt(playlist.files.size());
            for (int i = 0; i < playlist.files.size(); i++)
            {
                out.writeUTF(playlist.files.get(i));
                out.writeUTF(playlist.titles.get(i));
                out.writeUTF(playlist.descriptions.get(i));
                out.writeUTF(playlist.trackTypes.get(i));
            }
        }

        /**
         * True when a CANCEL ended the work.
         */
        boolean isCancelled()
        {
            return state == PlaylistFileState.CANCELLED;
        }
    }

    /**
     * Builds a new playlist from the tracks it was given plus each new track whose file it does
     * not hold yet. The lists it was given are copied, never changed.
     */
    static class PlaylistExpander
    {
        enum ExpanderState {PENDING, RUNNING, FINISHED, CANCELLED}

        volatile ExpanderState state = ExpanderState.PENDING;
        List<String> titles = new ArrayList<>();
        List<String> descriptions = new ArrayList<>();
        List<String> files = new ArrayList<>();
        List<String> trackTypes = new ArrayList<>();
        private final String id;
        private final String folder;

        PlaylistExpander(String playlistId, String playlistFolder)
        {
            id = playlistId;
            folder = playlistFolder;
        }

        /**
         * State moves from PENDING to RUNNING only here. A cancelled or already finished expander
         * still copies its lists but adds nothing, so a second expand call has no effect.
         */
        PlaylistExpander expand(String[] newFiles, String[] newTitles, String[] newDescriptions, String[] newTrackTypes)
        {
            if (state == ExpanderState.PENDING)
                state = ExpanderState.RUNNING;
            // Fresh copies keep any Playlist built earlier from these lists unchanged.
            files = new ArrayList<>(files);
            titles = new ArrayList<>(titles);
            descriptions = new ArrayList<>(descriptions);
            trackTypes = new ArrayList<>(trackTypes);
            for (int i = 0; i < newFiles.length && state == ExpanderState.RUNNING; i++)
            {
                // Tracks match by file only, including tracks added earlier in this call: existing
                // [a] with new [a, b, b] gives [a, b]. The four arrays are indexed together, so
                // the title, description and type arrays need at least as many entries as
                // newFiles.
                if (!files.contains(newFiles[i]))
                {
                    files.add(newFiles[i]);
                    titles.add(newTitles[i]);
                    descriptions.add(newDescriptions[i]);
                    trackTypes.add(newTrackTypes[i]);
                }
            }
            if (state == ExpanderState.RUNNING)
                state = ExpanderState.FINISHED;
            return this;
        }

        Playlist build()
        {
            // Passes the lists themselves, so the playlist shares them until a later expand swaps
            // in copies.
            return new Playlist(id, folder, files, titles, descriptions, trackTypes);
        }

        void cancel()
        {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled()
        {
            return state == ExpanderState.CANCELLED;
        }
    }
}
