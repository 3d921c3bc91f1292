/*
 * Adapter for the document grid, drawing one cell per page path and a final "Add page" cell. It
 * never copies the path list; callers replace or edit pagePaths and then notify the adapter.
 * Position p shows pagePaths[p] with the label p+1. Position pagePaths.size() is the add cell, so
 * the item count is always the page count plus one.
 */
package ca.ixtevio.balu.ixtevio;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The document grid: one cell per page path in pagePaths, showing the page through Fresco and
 * its number, then one last cell, at position == pagePaths.size(), to add a page.
 */
public class DocImageListAdapter extends RecyclerView.Adapter<DocImageListAdapter.PageHolder> {

    /**
     * Public and read directly at bind time. Any change made to it must be followed by a notify
     * call, or the grid goes on showing stale cells.
     */
    public List<String> pagePaths = new ArrayList<String>();
    private final Context context;

    public DocImageListAdapter(Context context) {
        this.context = context;
    }

    static class PageHolder extends RecyclerView.ViewHolder {
        final SimpleDraweeView image;
        final TextView number;

        PageHolder(View view) {
            super(view);
            image = view.findViewById(R.id.page_image);
            number = view.findViewById(R.id.page_number);
        }
    }

    @Override
    public PageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The context given to the constructor inflates each cell. Passing false leaves attaching
        // the view to RecyclerView.
        return new PageHolder(LayoutInflater.from(context).inflate(R.layout.doc_image_item, parent, false));
    }

    @Override
    public void onBindViewHolder(PageHolder holder, int position) {
        // The add cell sits one past the last page. For three pages, position 3 is the add cell.
        if (position == pagePaths.size()) {
            // Cells are recycled, so the image is cleared here. Otherwise the add cell could still
            // show the page last bound to it.
            holder.image.setImageURI((Uri) null);
            holder.number.setText("Add page");
        } else {
            holder.image.setImageURI(Uri.fromFile(new File(pagePaths.get(position))));
            // Labels count from 1, so position 9 shows "10".
            holder.number.setText(String.valueOf(position + 1));
        }
    }

    @Override
    public int getItemCount() {
        // An empty document still has one item, the add cell.
        return pagePaths.size() + 1;
    }
}
