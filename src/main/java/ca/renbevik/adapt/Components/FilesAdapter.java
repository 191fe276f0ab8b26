/*
 * Lists one folder for a file browser: its subfolders and its .adas files whose names pass
 * Tools.ValidateNameFile, folders first and then by name, with the folder itself inserted at index
 * 0. getView draws that first entry as a header. For the company or custom preset folder it reads
 * NO ITEMS with a refresh icon. Otherwise it is an Up row, and the entry is swapped for the parent
 * so that getItem(0) then returns the folder to open. Other rows get an icon chosen by type, and
 * Remove drops an entry by position.
 */
package ca.renbevik.adapt.Components;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ca.renbevik.adapt.R;
import ca.renbevik.adapt.Tools;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public class FilesAdapter extends BaseAdapter
{
    private final LayoutInflater    Inflater;
    private final File              directory;
    private final ArrayList<File>   files;

    public FilesAdapter(Context context, File cur)
    {
        this.directory = cur;

        // Folders pass whatever their name. Files need the .adas suffix, matched case-sensitively,
        // and a valid name.
        File[] fileArray = cur.listFiles(new FileFilter()
        {
            @Override
            public boolean accept(File file)
            {
                return (file.getName().endsWith(".adas") && Tools.ValidateNameFile(file.getName())) || file.isDirectory();
            }
        });

        // listFiles returns null when the path is not a readable folder, and the list then holds
        // only the header entry.
        if (fileArray == null)
            fileArray = new File[] {};

        // Folders sort before files. Within a group String.compareTo orders by character code, so
        // upper case comes first, for example B.adas before a.adas.
        Arrays.sort(fileArray, new Comparator<File>()
        {
            @Override
            public int compare(File file, File file1)
            {
                if (file.isDirectory() && !file1.isDirectory())
                    return -1;

                if (!file.isDirectory() && file1.isDirectory())
                    return 1;

                return file.getName().compareTo(file1.getName());
            }
        });

        files = new ArrayList<>(Arrays.asList(fileArray));

        // The header entry is the very object passed in, which getView detects with ==. Example:
        // one subfolder and two presets give [cur, sub, p1.adas, p2.adas] and a count of 4.
        files.add(0, cur);

        Inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount()
    {
        if (files == null)
            return 0;

        return files.size();
    }

    @Override
    public Object getItem(int position)
    {
        if (files == null)
            return null;

        return files.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        final ViewHolder holder;

        if (convertView == null)
        {
            convertView                 = Inflater.inflate(R.layout.list_item, null);

            holder                      = new ViewHolder();
            holder.nameTextView         = convertView.findViewById(R.id.nameTextView);
            holder.itemImageView        = convertView.findViewById(R.id.fileIcon);

            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        // Text and color are set on every bind because a recycled row keeps what the previous row
        // left, and the header branches below overwrite the name.
        holder.nameTextView.setText(files.get(position).getName());
        holder.nameTextView.setTextColor(Color.WHITE);
        // A recycled NO ITEMS row was centred: an ordinary row takes the text's own gravity back.
        holder.nameTextView.setGravity(Gravity.TOP | Gravity.START);

        // The first matching test wins: folders, then MIME-based audio, video and image, then
        // extension checks, with the generic icon last.
        if (files.get(position).isDirectory())
        {
            holder.itemImageView.setImageResource(R.drawable.ic_directory);
        }
        else if (isMimeType(position, "audio"))
        {
            holder.itemImageView.setImageResource(R.drawable.ic_music);
        }
        else if (isMimeType(position, "video"))
        {
            holder.itemImageView.setImageResource(R.drawable.ic_video);
        }
        else if (isMimeType(position, "image"))
        {
            holder.itemImageView.setImageResource(R.drawable.ic_picture);
        }
        else if (isType(position, "adas"))
        {
            holder.itemImageView.setImageResource(R.drawable.ic_adas);
        }
        else if (isType(position, "pdf"))
        {
            holder.itemImageView.setImageResource(R.drawable.ic_pdf);
        }
        else if (isType(position, "zip"))
        {
            holder.itemImageView.setImageResource(R.drawable.ic_zip);
        }
        else
        {
            holder.itemImageView.setImageResource(R.drawable.ic_file);
        }

        // SPECIAL CASE, CUSTOM PRESETS, COMPANY PRESETS: a root shows itself as its only entry. In
        // a folder the first entry stays the Up row when the list draws it again, after it was
        // swapped for the parent, even when that parent is a root.
        if (files.get(position) == directory && (files.get(position).getAbsolutePath().equals(Tools.GetCompanyPresetsDirectory().getAbsolutePath())  ||
            files.get(position).getAbsolutePath().equals(Tools.GetCustomPresetsDirectory().getAbsolutePath())))
        {
            // This header belongs to one of the two preset roots, and its entry is never swapped,
            // so it keeps this form on every redraw.
            holder.itemImageView.setImageResource(R.drawable.ic_refresh);
            holder.nameTextView.setText("NO ITEMS");
            holder.nameTextView.setGravity(Gravity.CENTER);
        }
        else if (files.get(position) == directory || files.get(position).equals(directory.getParentFile()))
        {
            // The list entry is replaced in place, so getItem gives the parent only after this row
            // has been drawn. A folder with no parent keeps itself there.
            if (directory.getParentFile() != null)
                files.set(position, directory.getParentFile());
            // Drawn the same before and after the swap, because the second test matches the parent
            // once the parent has replaced the folder.
            holder.nameTextView.setText("Up");
            holder.itemImageView.setImageResource(R.drawable.ic_parent);
        }

        return convertView;
    }

    /**
     * Turns the file's URI into an extension, looks up its MIME type and tests the lower-cased
     * type against the given prefix plus a slash. An unknown extension gives null and returns
     * false. Example: song.mp3 gives mp3, then audio/mpeg, which starts with audio/.
     */
    private boolean isMimeType(int position, String mimeType)
    {
        final Uri uri                  = Uri.fromFile(files.get(position));
        final String extension         = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        final String nullSafeMimeType  = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        return nullSafeMimeType != null && nullSafeMimeType.toLowerCase(Locale.US).startsWith(Tools.Concatenate(mimeType, "/").toString());
    }

    /**
     * A plain, case-sensitive suffix test on the path: x.pdf matches pdf, but x.PDF does not.
     */
    private boolean isType(int position, String mimeType)
    {
        return files.get(position).getPath().endsWith("." + mimeType);
    }

    private static class ViewHolder
    {
        public ImageView    itemImageView;
        public TextView     nameTextView;
    }

    /**
     * Removes by index without notifying the list, so the view refreshes only when the caller
     * triggers it. Index 0 is the header entry, and an index outside the list throws.
     */
    public void Remove(int position)
    {
        if (files != null)
            files.remove(position);
    }
}
