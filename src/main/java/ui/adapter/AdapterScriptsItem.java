/*
 * Shows each Script_Apps item in a ListView row as its pageName.
 */
package ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ui.bean.Script_Apps;

/**
 * 脚本列表适配器
 */
public class AdapterScriptsItem extends ArrayAdapter<Script_Apps> {

    public AdapterScriptsItem(Context context, ArrayList<Script_Apps> scriptApps) {
        super(context, android.R.layout.simple_list_item_1, scriptApps);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The framework layout's root is a single TextView, so the cast holds; super.getView
        // reuses convertView when given and first fills the row with the item's toString, which
        // the next line replaces with pageName.
        TextView itemTv = (TextView) super.getView(position, convertView, parent);
        itemTv.setText(getItem(position).pageName);
        return itemTv;
    }
}
