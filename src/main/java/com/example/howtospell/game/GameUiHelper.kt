package com.example.howtospell.game

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Spinner
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.example.howtospell.ApiClient
import com.example.howtospell.R
import com.example.howtospell.main.DictTypeUtils
import com.example.howtospell.main.DictionaryType
import com.example.howtospell.main.MainTextUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Calendar

/**
 * 游戏页（以及生词本页）共用的 UI 小工具：dp、圆角背景、喇叭图标、下拉框、时间范围等。
 */
class GameUiHelper(private val activity: AppCompatActivity) {

    fun dp(v: Int): Int {
        val d = activity.resources.displayMetrics.density
        return (v * d + 0.5f).toInt()
    }

    /** 内容延伸到系统栏下方，rootLayout 用系统栏高度补内边距 */
    fun applyEdgeToEdge() {
        val root = activity.findViewById<View?>(R.id.rootLayout) ?: return
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
        val l = root.paddingLeft
        val t = root.paddingTop
        val r = root.paddingRight
        val b = root.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(l + bars.left, t + bars.top, r + bars.right, b + bars.bottom)
            insets
        }
    }

    /** 时间范围下拉框（R.array.time_ranges 与 TimeRange 顺序一致），默认“全部” */
    fun initTimeRangeSpinner(spinner: Spinner, onSelected: (TimeRange) -> Unit) {
        val adapter = ArrayAdapter.createFromResource(
            activity,
            R.array.time_ranges,
            android.R.layout.simple_spinner_item
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter
        spinner.setSelection(TimeRange.ALL.ordinal)
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
                onSelected(TimeRange.values()[pos])
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
    }

    /** 点箭头或整块选择区都弹出下拉框 */
    fun connectArrowToSpinner(spinner: Spinner, arrow: ImageView, container: View) {
        val open = View.OnClickListener { spinner.performClick() }
        arrow.setOnClickListener(open)
        container.setOnClickListener(open)
    }

    fun initLevelSpinner(spinner: Spinner, levelNames: List<String>) {
        val adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_item, levelNames)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter
    }

    fun getLocaleForType(type: DictionaryType): String = DictTypeUtils.getLocaleForType(type)

    fun roundedBg(color: Int): GradientDrawable =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = dp(12).toFloat()
        }

    /** 喇叭图标：播放中 / 空闲 */
    fun applyVolumeIcon(btn: ImageButton, playing: Boolean, sizeDp: Int) {
        btn.setImageResource(if (playing) R.drawable.ic_volume_on else R.drawable.ic_volume_blue)
        btn.scaleType = ImageView.ScaleType.FIT_CENTER
        btn.adjustViewBounds = true
        btn.layoutParams?.let { lp ->
            lp.width = dp(sizeDp)
            lp.height = dp(sizeDp)
            btn.layoutParams = lp
        }
    }

    /** 单词归一化：与收藏 key 一致（去重、答对记录、星标都用它） */
    fun normalizeForeign(type: DictionaryType, word: String): String =
        MainTextUtils.favoriteKeyFor(type, word)

    /** 时间范围起点（毫秒）；ALL 为 null 表示不限 */
    fun fromMillisFor(range: TimeRange): Long? {
        val days = when (range) {
            TimeRange.TODAY -> 1
            TimeRange.DAYS2 -> 2
            TimeRange.DAYS3 -> 3
            TimeRange.WEEK -> 7
            TimeRange.MONTH -> 30
            TimeRange.YEAR -> 365
            TimeRange.ALL -> return null
        }
        val cal = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            add(Calendar.DAY_OF_YEAR, -(days - 1))
        }
        return cal.timeInMillis
    }

    /** 从服务器取该级别的词头，作为起始词输入框的自动补全 */
    fun loadDrillAutoCompleteWords(
        scope: CoroutineScope,
        type: DictionaryType,
        levelName: String,
        editText: AutoCompleteTextView
    ) {
        scope.launch {
            try {
                val res = withContext(Dispatchers.IO) {
                    ApiClient.gameApi.getDrillWords(type.name, levelName)
                }
                editText.setAdapter(
                    ArrayAdapter(activity, android.R.layout.simple_dropdown_item_1line, res.words)
                )
                editText.threshold = 1
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
