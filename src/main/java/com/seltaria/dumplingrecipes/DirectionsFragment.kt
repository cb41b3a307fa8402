package com.seltaria.dumplingrecipes

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class DirectionsFragment : Fragment() {
    private var rootView: View? = null
    private var context: Context? = null
    private var directions: ArrayList<String>? = ArrayList()
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The inflated view is cached, so the list and adapter are built once and reused when the
        // view is recreated.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_directions, container, false)
            context = getContext()
            // Arguments must hold a "dirlist" string list, or this throws.
            directions = arguments!!.getStringArrayList("dirlist")
            setupRecyclerView()
        }
        return rootView
    }

    private fun setupRecyclerView() {
        val dirList = rootView!!.findViewById<RecyclerView>(R.id.directList)
        dirList.setHasFixedSize(true)
        val mLayoutManager = LinearLayoutManager(context)
        dirList.layoutManager = mLayoutManager
        // the adapter class
            dirList.adapter = DirectionsAdapter(directions!!)
    }

    /**
     * Shows one row per direction plus one trailing header-type row. An empty list shows only that
     * row.
     */
    inner class DirectionsAdapter// Provide a suitable constructor (depends on the kind of dataset)
    (mDataset: ArrayList<String>) : RecyclerView.Adapter<DirectionsAdapter.DirectionViewHolder>() {
        var headerType = 1

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        inner class DirectionViewHolder(itemView: View, v: Int) : RecyclerView.ViewHolder(itemView) {
            var directionView: TextView? = null
            var markView: TextView? = null

            init {
                // Header rows have no text views, so both fields stay null for them.
                if (v != headerType) {
                    directionView = itemView.findViewById<TextView>(R.id.textDirect)
                    markView = itemView.findViewById<TextView>(R.id.mark)
                }
            }
        }

        // Create new views (invoked by the layout manager)
        override fun onCreateViewHolder(parent: ViewGroup, i: Int): DirectionViewHolder {
            // create a new view
            val view: View = if (i == headerType) LayoutInflater.from(parent.context)
                    .inflate(R.layout.empty_row_toolbar, parent, false) else LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_recipe_direction, parent, false)
            // set the view's size, margins, padding and layout parameters
            return DirectionViewHolder(view, i)
        }

        // Replace the contents of a view (invoked by the layout manager)
        override fun onBindViewHolder(holder: DirectionViewHolder, i: Int) {
            // Skips the trailing header row. items and directions are the same list passed in
            // setupRecyclerView.
            if (i < items.size) {
                // Shows the text after the first ". ", e.g. "3. Boil water" gives "Boil water".
                // Without ". " indexOf returns -1 and the text from index 1 is shown.
                val point = directions!![i].indexOf(". ")
                holder.directionView!!.text = directions!![i].substring(point + 2, directions!![i].length)
                // Numbers rows from 1 by position.
                holder.markView!!.text = (i + 1).toString()
            }
        }

        // Return the size of your dataset (invoked by the layout manager)
        override fun getItemCount(): Int {
            if (items == null) return 0
            // e.g. 5 directions give 6 rows, and 0 give 1.
            return if (items.size != 0) items.size + 1 else 1
        }

        override fun getItemViewType(position: Int): Int {
            // Positions at or past the list end use the header layout. Others keep the default
            // type 0.
            return if (position >= items.size) headerType else super.getItemViewType(position)
        }

        private val items: ArrayList<String>

        init {
            items = mDataset
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
