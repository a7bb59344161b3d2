package com.example.howtospell.wordbook

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.howtospell.ApiClient
import com.example.howtospell.R
import com.example.howtospell.game.GameUiHelper
import com.example.howtospell.game.TimeRange
import com.example.howtospell.ui.SystemBarUtils
import kotlinx.coroutines.launch

/**
 * 生词本：当前词典的收藏词，按时间范围筛选，按显示档位展示。
 * 未登录读 Room 本地库，已登录读服务器生词本（都经 FavoriteRepository）。
 */
class WordBookActivity : AppCompatActivity() {

    private lateinit var spinnerDisplayMode: Spinner
    private lateinit var spinnerTimeRange: Spinner
    private lateinit var rvList: RecyclerView
    private lateinit var tvEmpty: TextView
    private lateinit var uiHelper: GameUiHelper

    private var dictType: DictionaryType = DictionaryType.EN
    private var timeRange: TimeRange = TimeRange.ALL
    private var displayMode: DisplayMode = DisplayMode.EN_ONLY
    private var words: List<FavoriteWord> = emptyList()

    private val favoriteRepo: FavoriteRepository by lazy {
        FavoriteRepository(applicationContext, AppDb.getInstance(this), ApiClient.wordBookApi)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBarUtils.applyLightStatusBar(this)
        setContentView(R.layout.activity_wordbook)

        val dictKey = intent?.getStringExtra("dict_type")
        dictType = DictionaryType.values()
            .firstOrNull { it.name.equals(dictKey, ignoreCase = true) }
            ?: DictionaryType.EN

        uiHelper = GameUiHelper(this)

        findViewById<View?>(R.id.btnBack)?.setOnClickListener { finish() }

        spinnerDisplayMode = findViewById(R.id.spinnerDisplayMode)
        spinnerTimeRange = findViewById(R.id.spinnerTimeRange)
        rvList = findViewById(R.id.rvList)
        tvEmpty = findViewById(R.id.tvEmpty)

        rvList.layoutManager = LinearLayoutManager(this)
        rvList.adapter = adapter

        val modeAdapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            if (dictType == DictionaryType.ZH) listOf("生字", "生字+拼音", "生字+拼音+组词")
            else listOf("单词", "单词+释义", "单词+完整释义")
        )
        modeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerDisplayMode.adapter = modeAdapter
        spinnerDisplayMode.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
                val sel = DisplayMode.values()[pos]
                if (sel != displayMode) {
                    displayMode = sel
                    adapter.notifyDataSetChanged()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
        uiHelper.connectArrowToSpinner(
            spinnerDisplayMode,
            findViewById<ImageView>(R.id.ivDisplayArrow),
            findViewById(R.id.llDisplaySelector)
        )

        uiHelper.initTimeRangeSpinner(spinnerTimeRange) { sel ->
            if (sel != timeRange) {
                timeRange = sel
                loadWords()
            }
        }
        uiHelper.connectArrowToSpinner(
            spinnerTimeRange,
            findViewById<ImageView>(R.id.ivTimeArrow),
            findViewById(R.id.llTimeSelector)
        )

        loadWords()
    }

    private fun loadWords() {
        lifecycleScope.launch {
            try {
                words = favoriteRepo.listFavorites(dictType.name, uiHelper.fromMillisFor(timeRange))
            } catch (e: FavoriteUnauthorizedException) {
                words = emptyList()
                Toast.makeText(this@WordBookActivity, "请先登录后使用生词本功能", Toast.LENGTH_SHORT).show()
            } catch (e: FavoriteForbiddenException) {
                words = emptyList()
                Toast.makeText(this@WordBookActivity, "体验已结束，请开通会员后使用生词本功能", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                e.printStackTrace()
                words = emptyList()
                Toast.makeText(this@WordBookActivity, "加载生词本失败，请检查网络", Toast.LENGTH_SHORT).show()
            }
            adapter.notifyDataSetChanged()
            tvEmpty.visibility = if (words.isEmpty()) View.VISIBLE else View.GONE
            rvList.visibility = if (words.isEmpty()) View.GONE else View.VISIBLE
        }
    }

    /**
     * ZH 收藏：enRaw 为 “字 (拼音)”，zh 为组词；其他词典：enRaw 为外文原词，zh 为中文释义。
     */
    private fun displayText(w: FavoriteWord): String = when (displayMode) {
        DisplayMode.EN_ONLY ->
            if (dictType == DictionaryType.ZH) w.enRaw.substringBefore(" (") else w.enRaw
        DisplayMode.EN_PINYIN ->
            if (dictType == DictionaryType.ZH) w.enRaw
            else "${w.enRaw}\n${w.zh.lineSequence().firstOrNull().orEmpty()}"
        DisplayMode.EN_PINYIN_GROUP ->
            if (w.zh.isBlank()) w.enRaw else "${w.enRaw}\n${w.zh}"
    }

    private val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val tv = TextView(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                textSize = 18f
                setTextColor(Color.parseColor("#333333"))
                setPadding(uiHelper.dp(16), uiHelper.dp(10), uiHelper.dp(16), uiHelper.dp(10))
            }
            return object : RecyclerView.ViewHolder(tv) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder.itemView as TextView).text = displayText(words[position])
        }

        override fun getItemCount(): Int = words.size
    }
}
