/*
 * Renders VPN log entries in a ListView, each as one line of coloured HTML holding timestamp,
 * level and message. Counting, item lookup and row binding all read the adapter's own logs field
 * rather than ArrayAdapter's internal list. setLogs and emptyLogs therefore change what is shown,
 * then notify the list to redraw.
 */
package com.talsatra.vpn.adapters;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talsatra.vpn.R;
import com.talsatra.vpn.models.entities.VPNLog;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class LogsAdapter extends ArrayAdapter<VPNLog> {
    private final LayoutInflater inflater;
    private final Context context;
    /**
     * Replaced wholesale by setLogs. getCount, getItem and getView dereference it, so it must be
     * non-null whenever the list is drawn.
     */
    private List<VPNLog> logs;
    private LogsListViewHolder holder;
    private final SimpleDateFormat dateFormatter = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.getDefault());

    public LogsAdapter(Context context, List<VPNLog> logs) {
        super(context, 0, logs);
        this.context = context;
        this.logs = logs;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Clears the list in place, so any other holder of the same list object sees it emptied too.
     */
    public void emptyLogs() {
        if ( this.logs != null ) {
            this.logs.clear();
            this.notifyDataSetChanged();
        }
    }

    public void setLogs(List<VPNLog> logs) {
        this.logs = logs;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.logs.size();
    }

    @Override
    public VPNLog getItem(int i) {
        return this.logs.get(i);
    }

    @Override
    public long getItemId(int i) {
        return this.logs.get(i).hashCode();
    }

    @Override
    public View getView(int position, View listItemView, ViewGroup parent) {

        // New rows inflate the layout and cache their TextView in the view's tag. Recycled rows
        // read it back instead of searching the layout again.
        if (listItemView == null) {
            listItemView = inflater.inflate(R.layout.logs_listview_item, null);

            holder = new LogsListViewHolder();
            holder.logTextView = listItemView.findViewById(R.id.logTextView);
            listItemView.setTag(holder);
        } else {
            holder = (LogsListViewHolder) listItemView.getTag();
        }

        VPNLog log = this.logs.get(position);

        // The message is HTML-escaped so characters such as < or & show literally rather than
        // being parsed as markup. The formatted date and the level text are inserted unescaped.
        String logHtml = "<font color=#042B8F>" + dateFormatter.format(log.getDate()) + "</font> "
                + "<font color=#" + log.getLevelColorString() + ">" + log.getLevelString() + "</font> "
                + "<font color=#000000>" + TextUtils.htmlEncode(log.message) + "</font>";

        holder.logTextView.setText(Html.fromHtml(logHtml));
        return listItemView;
    }

    private static class LogsListViewHolder {
        TextView logTextView;
    }
}
