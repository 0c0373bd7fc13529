/*
 * Backs a country dial-code spinner. The constructor loads (ISO, (name, code)) pairs from UiUtils
 * into CountryEntry items, keeps them in entries and adds them to the adapter. The filter always
 * searches entries, never the adapter's own list, so both narrowing and widening start from the
 * full set, and publishResults swaps the matches into view. Rows are bound through a view holder
 * cached in the view's tag, and only view type 0 rows are drawn or selectable.
 */
package com.qihoo.safe.connect.controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.util.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class CountryCodeAdapter extends ArrayAdapter {

    /**
     * Unfiltered list that the filter reads; the adapter's own items change with each filtering.
     */
    private List<CountryEntry> entries = new ArrayList<>();
    private Context context;

    public CountryCodeAdapter(Context context) {
        super(context, 0);
        this.context = context;

        loadCountries();
    }

    @Override
    public boolean isEnabled(int position) {
        // Every entry built in buildEntries has view type 0, so all of those rows are selectable.
        return getItemViewType(position) == 0;
    }

    // 生成国家名字和区号的列表项
    private List<CountryEntry> buildEntries(List<Pair<String, Pair<String, String>>> entries) {
        List<CountryEntry> result = new ArrayList<>();
        for (int i = 0; i < entries.size() - 1; i++) {
            CountryEntry e = new CountryEntry();
            e.name = entries.get(i).second.first;
            e.code = entries.get(i).second.second;
            e.iso = entries.get(i).first;
            e.viewType = 0;
            result.add(e);
        }

        return result;
    }

    // 区号列表加载
    private void loadCountries() {
        entries = buildEntries(UiUtils.getCountryList(context));
        addAll(entries);
    }

    @Override
    public int getItemViewType(int position) {
        // The cast assumes every item is a CountryEntry, which holds while only such entries are
        // added.
        return ((CountryEntry) getItem(position)).viewType;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getDropDownView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View res = null;
        // Only type 0 has a layout; any other type returns null.
        switch (getItemViewType(position)) {
            case 0:
                res = bindView(position, convertView, parent);
                break;
        }
        return res;
    }

    // 设置国家名称和区号UI
    @SuppressLint("SetTextI18n")
    private View bindView(int position, View convertView, ViewGroup parent) {
        // First let the layout inflater inflate the basic layout from xml, or recycle a view
        if (convertView == null) {
            // A recycled view keeps its holder in its tag, so the lookups below run once per
            // inflated view.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.country_code_spinner_drop_layout, parent, false);
        }

        // 设置国家和区号TEXTVIEW及布局
        CountryViewHolder holder = (CountryViewHolder) convertView.getTag();
        if (holder == null) {
            holder = new CountryViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.country_name_spinner);
            holder.codeView = (TextView) convertView.findViewById(R.id.country_code_spinner);
            holder.divider = convertView.findViewById(R.id.country_code_divider);
            convertView.setTag(holder);
        }

        CountryEntry entry = (CountryEntry) this.getItem(position);
        holder.nameView.setText(entry.name);
        // A code of "44" displays as "+44".
        holder.codeView.setText("+" + entry.code);

        // 去除最后横线
        if (position == getCount() - 1) {
            // Hidden only on the last row of the current, possibly filtered list. The else branch
            // is needed because a recycled view may still carry a hidden divider.
            holder.divider.setVisibility(View.INVISIBLE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    public String getCountryCode(int position) {
        // Positions index the currently displayed, filtered list, not entries.
        return ((CountryEntry) this.getItem(position)).code;
    }

    private Filter filter;
    @Override
    public Filter getFilter() {
        // Created once and reused for every later filtering.
        if (filter == null) {
            filter = new Filter() {
                @SuppressWarnings("unchecked")
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    List<CountryEntry> buffer;

                    // An empty constraint yields every entry.
                    if (constraint.length() == 0) {
                        buffer = new ArrayList(entries);
                    } else {
                        // 不区分大小写的字面匹配
                        Pattern pattern = Pattern.compile(constraint.toString(),
                                Pattern.CASE_INSENSITIVE | Pattern.LITERAL | Pattern.DOTALL);
                        buffer = new ArrayList<>();

                        // An entry matches when the pattern occurs anywhere in its name, code or
                        // ISO, e.g. "an" matches "Japan" and "Canada". LITERAL keeps characters
                        // like "+" or "(" from acting as regex syntax.
                        for (CountryEntry item : entries) {
                            if (item.viewType == 0 && matchesEntry(pattern, item)) {
                                buffer.add(item);
                            }
                        }
                    }

                    results.values = buffer;
                    results.count = buffer.size();
                    return results;
                }

                // 是否匹配成功
                private boolean matchesEntry(Pattern pattern, CountryEntry entry) {
                    return pattern.matcher(entry.name).find() ||
                            pattern.matcher(String.valueOf(entry.code)).find() ||
                            pattern.matcher(String.valueOf(entry.iso)).find();
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Clearing with notifications off avoids drawing an empty list. Turning them
                    // back on lets addAll send one change notification for the matches.
                    setNotifyOnChange(false);
                    clear();
                    setNotifyOnChange(true);
                    List matched = (List) results.values;
                    addAll(matched);
                }
            };
        }

        return filter;
    }

    private static class CountryEntry {

        int viewType = 0;
        String name;
        String code;
        String iso;
    }

    private static class CountryViewHolder {
        TextView nameView;
        TextView codeView;
        View divider;
    }
}
