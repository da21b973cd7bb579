/*
 * Shows a bottom sheet listing playback options and reports the one the user taps. newInstance
 * packs a view type, the selected index as a string and a serializable list into the fragment
 * arguments. onViewCreated reads these back and attaches OptionsAdapter, which formats each row
 * according to the view type. A tap hands the item, its position and the view type to the
 * callback, then dismisses the sheet. The callback lives only in a field, not in the arguments, so
 * it must be set through setActionCallback, and onDestroyView clears it.
 */
package app.player

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import databinding.ItemBinding
import databinding.SheetBinding
import app.player2.Chapter
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.ralronia.aegis.ui.view.CalvaRixControlView
import player.support.PlayerUtils
import resources.styles.Drawables
import resources.styles.Ids
import resources.styles.StyleIds

class ActionSheetFragment : BottomSheetDialogFragment() {
    private var binding: SheetBinding? = null
    /**
     * Throws if used before onCreateView or after onDestroyView, because binding is null outside
     * that span.
     */
    private val requireBinding get() = binding!!

    /**
     * These three fields are filled from the arguments in onViewCreated and read by the adapter
     * and the row click handler.
     */
    private var selectedIndex: String? = null
    private var viewType: Int? = null
    private var items: ArrayList<*>? = null

    private var actionCallback: SelectionListener? = null
    private var recyclerView: RecyclerView? = null

    companion object Factory {
        /**
         * selectedIndex holds the index of the selected entry as a decimal string; it is parsed
         * with toInt when rows bind.
         */
        fun newInstance(viewType: Int, selectedIndex: String?, list: ArrayList<*>): ActionSheetFragment {
            // Values go through the arguments Bundle rather than constructor parameters so the
            // framework can restore them when it recreates the fragment.
            return ActionSheetFragment().apply {
                arguments = Bundle().also {
                    it.putInt("view_type", viewType)
                    it.putString("args", selectedIndex)
                    it.putSerializable("list", list)
                }
            }
        }
    }

    fun setActionCallback(actionCallBack: SelectionListener) {
        actionCallback = actionCallBack
    }

    override fun getTheme(): Int {
        return StyleIds.fullScreenStyle
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = SheetBinding.inflate(inflater, container, false)
        // The sheet's root takes the activity's layout direction so its rows follow the same
        // left-to-right or right-to-left order as the screen behind it.
        val layoutDirection = requireActivity().window.decorView.layoutDirection

        requireBinding.root.setBackgroundResource(Drawables.sheetBackground)
        requireBinding.root.layoutDirection = layoutDirection

        return requireBinding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
        // Detaching the adapter and dropping these references keeps nothing tied to the destroyed
        // view hierarchy.
        recyclerView?.adapter = null
        recyclerView = null
        actionCallback = null
    }
    override fun onStart() {
        super.onStart()
        // The fragment view's parent is the bottom sheet container; BottomSheetBehavior.from
        // throws if that view has no BottomSheetBehavior.
        val parent = requireView().parent as View
        val behavior = BottomSheetBehavior.from(parent)

        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        // Because onStart runs after onCreateDialog, the expanded state set here replaces the
        // collapsed one set there, and skipCollapsed makes a downward swipe hide the sheet without
        // stopping at the collapsed height.
        behavior.skipCollapsed = true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        viewType = arguments?.getInt("view_type")
        selectedIndex = arguments?.getString("args")
        // The list argument is required; the non-null cast fails if it is absent.
        items = arguments?.getSerializable("list") as ArrayList<*>

        recyclerView = view.findViewById(Ids.optionsList)
        recyclerView?.layoutManager = LinearLayoutManager(context)
        recyclerView?.adapter = OptionsAdapter(items)

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = BottomSheetDialog(requireContext(), theme)
        dialog.behavior.state = BottomSheetBehavior.STATE_COLLAPSED
        return dialog
    }


    private inner class OptionViewHolder(binding: ItemBinding) :
        RecyclerView.ViewHolder(binding.root), View.OnClickListener {
        val titleView: TextView = binding.textTitle
        val iconView: ImageView = binding.icon

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            // The item comes from the fragment's items, the same list the adapter was built with,
            // so the reported item and position match the tapped row.
            actionCallback?.onItemSelected(items?.get( bindingAdapterPosition), bindingAdapterPosition, viewType)
            dismiss()
        }
    }

    private inner class OptionsAdapter(private val items: ArrayList<*>?) :
        RecyclerView.Adapter<OptionViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder {
            val binding = ItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return OptionViewHolder(binding)
        }

        override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
            // This is the fragment's viewType field, not the parameter of onCreateViewHolder; a
            // value outside 1 to 5 leaves the row's text and icon unset.
            when (viewType) {
                1 -> {
                    val speeds = items as ArrayList<Float>?
                    // Speeds without a fractional part are shown as whole numbers
                    if ((speeds!![position] * 10).toInt().mod(10) != 0) {
                        // For example, 1.25 gives 12.5, truncated to 12, and 12 mod 10 is 2, so
                        // the row reads "1.25x"; 2.0 gives 20 mod 10 = 0, so it reads "2x".
                        holder.titleView.text = String.format("%sx", speeds[position])
                    } else {
                        holder.titleView.text =
                            String.format("%sx", speeds[position].toInt())
                    }

                    // With no selected index no row is marked and the icon keeps whatever
                    // visibility the recycled holder last had.
                    if (selectedIndex == null) return

                    // toInt throws on a non-numeric string, and an index past the end of the list
                    // throws when the entry is read.
                    val index = selectedIndex?.toInt()!!
                    // The entry at the selected index is the current choice; the check compares
                    // values, so every entry equal to it gets the check icon, not just that one
                    // row.
                    if (speeds[position] == speeds[index]) {
                        holder.iconView.visibility = View.VISIBLE
                    } else {
                        holder.iconView.visibility = View.INVISIBLE
                    }
                }
                3 -> {
                    // filterIsInstance keeps only TrackOption entries, and position indexes this
                    // filtered list.
                    val tracks = items!!.filterIsInstance<CalvaRixControlView.TrackOption>()
                    holder.titleView.text = tracks[position].toString()
                    if (selectedIndex == null) return

                    val index = selectedIndex?.toInt()!!

                    // Rows are matched through TrackOption equality, so every track equal to the
                    // selected one is checked.
                    if (tracks[position] == tracks[index]) {
                        holder.iconView.visibility = View.VISIBLE
                    } else {
                        holder.iconView.visibility = View.INVISIBLE
                    }
                }

                2 -> {
                    // Chapter rows show the title and the formatted start time with a fixed
                    // chapter icon, and no row is marked as selected.
                    val chapters = items!!.filterIsInstance<Chapter>()
                    holder.titleView.text = String.format(
                        "%s • %s ",
                        chapters[position].title,
                        PlayerUtils.formatSeconds(chapters[position].startTime)
                    )
                    holder.iconView.setImageResource(Drawables.chapterIcon)
                }
                // Each string key maps to a label and an icon through PlayerUtils. Types 4 and 5
                // render the same way and differ only in the view type passed back on a tap.
                4 -> {
                    val keys = items!!.filterIsInstance<String>()
                    holder.titleView.text = getString(PlayerUtils.getSettingStringId(keys[position]))
                    holder.iconView.setImageResource(PlayerUtils.getSettingIconId(keys[position]))

                }
                5 -> {
                    val keys = items!!.filterIsInstance<String>()
                    holder.titleView.text = getString(PlayerUtils.getSettingStringId(keys[position]))
                    holder.iconView.setImageResource(PlayerUtils.getSettingIconId(keys[position]))
                }
            }
        }
        /**
         * The count comes from the unfiltered list, and a null list gives an empty sheet.
         */
        override fun getItemCount(): Int = items?.size ?: 0
    }

}
