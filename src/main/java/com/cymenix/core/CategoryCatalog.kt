/*
 * Builds browse listings for anime and for Douban movies and TV from a caller's filter payload,
 * and maps every source into items with id, title, cover, rate and subtitle, plus hasMore and
 * page. Anime queries go out as JSON POSTs through ani, and Douban queries go out as GET query
 * strings. All of them pass through the synchronized request, which caches parsed responses for 90
 * seconds and spaces real network calls at least 1.2 seconds apart. The Douban path tries the
 * recommend endpoint first and falls back to the older search endpoint when that fails. The cache
 * and the last-call time are shared by every caller of the object.
 */
package com.cymenix.core

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

object CategoryCatalog {
  /**
   * Insertion-ordered map from URL plus body to a pair of store time and JSON text; storing text
   * means every hit builds a fresh JSONObject, so callers cannot alter cached data.
   */
  private val cache = linkedMapOf<String, Pair<Long, String>>()
  /**
   * Time of the last real network call; it is read and written only inside the synchronized
   * request.
   */
  private var last = 0L

  /**
   * Maps the platform filter value to the icon file name expected in vendor_icons; list rejects
   * any non-blank platform that is missing here.
   */
  private val vendors = mapOf(
    "腾讯视频" to "tencent",
    "爱奇艺" to "iqiyi",
    "优酷" to "youku",
    "哔哩哔哩" to "bilibili",
    "咪咕视频" to "migu_video",
  )

  /**
   * Synchronized so the cache, throttle and last stay consistent; a caller sleeping in the
   * throttle holds the lock, so concurrent callers queue behind it.
   */
  @Synchronized
  private fun request(url: String, referer: String = "", body: JSONObject? = null): JSONObject {
    // The body text is part of the key, so POSTs to the same URL with different filters are cached
    // separately.
    val key = url + "\n" + (body?.toString() ?: "")
    val now = System.currentTimeMillis()
    cache[key]?.takeIf { now - it.first < 90_000 }?.also { return JSONObject(it.second) }
    // Example: if the previous call was 500 ms ago, gap is 700 and the thread sleeps 700 ms. Cache
    // hits return above, so they are never delayed.
    val gap = 1_200 - (now - last)
    if (gap > 0) Thread.sleep(gap)
    last = System.currentTimeMillis()
    val headers = mutableMapOf("Accept-Language" to "zh-CN,zh;q=0.9")
    headers["Accept"] = "application/json"
    if (referer.isNotEmpty()) headers["Referer"] = referer
    if (body != null) headers["Content-Type"] = "application/json"
    val response = Http.request(
      if (body == null) "GET" else "POST",
      url,
      headers,
      body?.toString()?.toByteArray(Charsets.UTF_8),
      20_000L,
      true,
      4L * 1024 * 1024,
    )
    val text = String(response.body, Charsets.UTF_8)
    if (response.status !in 200..299) throw IllegalArgumentException("分类接口 HTTP ${response.status}")
    // list looks for 请求受限 in this message to decide whether to skip its fallback, so the wording
    // must keep that text.
    if (text.contains("异常请求")) throw IllegalArgumentException("豆瓣接口请求受限，请稍后重试")
    val parsed = JSONObject(text)
    // At 100 entries the earliest-inserted key is evicted. Re-storing an existing key keeps its
    // old position.
    if (cache.size >= 100) cache.remove(cache.keys.first())
    // Only 2xx, non-limited and parseable responses are cached, so failures are retried on the
    // next call.
    cache[key] = Pair(System.currentTimeMillis(), parsed.toString())
    return parsed
  }

  private fun ani(path: String, body: JSONObject): JSONObject {
    val data = request("https://api.anifun.cn/ac/v1/wiki/anime/$path", body = body)
    // Success is code 0; a missing code counts as -1 and throws.
    if (data.optInt("code", -1) != 0) throw IllegalArgumentException(data.optString("msg", "动画接口返回错误"))
    return data.optJSONObject("data") ?: JSONObject()
  }

  fun filters(): JSONObject = ani("search_category", JSONObject().put("type", "anime"))

  private fun enc(text: String): String = URLEncoder.encode(text, "UTF-8")

  private fun query(vararg pairs: Pair<String, String>): String =
    pairs.joinToString("&") { "${enc(it.first)}=${enc(it.second)}" }

  /**
   * Trimming and the 100-character cap bound every filter value before it reaches a URL or body.
   */
  private fun str(payload: JSONObject, name: String): String = payload.optString(name).trim().take(100)

  /**
   * Splits a comma-separated filter into a JSON array and drops blanks and 全部; for example,
   * "日本,,全部" becomes ["日本"].
   */
  private fun array(payload: JSONObject, name: String): JSONArray = JSONArray(
    str(payload, name)
      .split(',')
      .filter { it.isNotBlank() && it != "全部" },
  )

  fun list(payload: JSONObject): JSONObject {
    // Page is clamped, so 0 becomes 1 and 500 becomes 200.
    val page = payload.optInt("page", 1).coerceIn(1, 200)
    val kind = str(payload, "type")
    if (kind == "anime") {
      val sort = str(payload, "sort").takeIf {
        it in listOf("updatedAt", "releaseTime", "compositeScore", "compositePopularity")
      } ?: "updatedAt"
      // Status parts that are not integers are dropped silently; the page size is fixed at 28.
      val body = JSONObject()
        .put("type", "anime")
        .put("countries", array(payload, "country"))
        .put("styles", array(payload, "style"))
        .put("years", array(payload, "year"))
        .put("quarters", array(payload, "quarter"))
        .put("months", JSONArray())
        .put("progressStatuses", JSONArray(str(payload, "status").split(',').mapNotNull { it.toIntOrNull() }))
        .put("animeKinds", array(payload, "kind"))
        .put("keyword", "")
        .put("userFollow", "全部")
        .put("workCollect", "")
        .put("sort", sort)
        .put("order", "desc")
        .put("page", JSONObject().put("num", page).put("size", 28))
      val list = ani("search", body).optJSONArray("list") ?: JSONArray()
      val result = JSONArray()
      for (index in 0 until list.length()) {
        // The id joins moduleId and id with a colon, for example "3:1024", so both parts stay
        // available to the caller.
        list.optJSONObject(index)?.also { item ->
          result.put(
            JSONObject()
              .put("id", item.optString("moduleId") + ":" + item.optString("id"))
              .put("title", item.optString("name"))
              .put("cover", item.optString("thumbnail"))
              .put("rate", item.opt("compositeScore"))
              .put("subtitle", item.optString("animeKind")),
          )
        }
      }
      // hasMore is inferred from a full page, so a total that is an exact multiple of 28 yields
      // one final empty page.
      return JSONObject().put("items", result).put("hasMore", list.length() == 28).put("page", page)
    }
    require(kind in listOf("movie", "tv"))
    val sort = str(payload, "sort").takeIf { it in listOf("S", "U", "T", "R") } ?: "S"
    val genre = str(payload, "genre")
    val country = str(payload, "country")
    val year = str(payload, "year")
    val subtype = str(payload, "kind")
    val platform = str(payload, "platform")
    val vendor = vendors[platform]
    // An unknown platform fails here, before any request is made.
    if (platform.isNotBlank() && vendor == null) throw IllegalArgumentException("豆瓣没有该平台的筛选数据")
    val parts = ArrayList<String>()
    // Year is expected as "start,end". Equal bounds give that single year, a start before 1960
    // gives 更早, and otherwise a decade label is built: 1990 gives "90年代" and 2010 gives "2010年代".
    // A non-numeric start adds nothing.
    if (year.isNotEmpty()) {
      val range = year.split(',')
      if (range.size == 2) {
        range[0].toIntOrNull()?.also { start ->
          parts.add(
            if (range[0] == range[1]) range[0]
            else if (start < 1960) "更早"
            else (if (start >= 2000) start else start % 100).toString() + "年代",
          )
        }
      }
    }
    if (genre.isNotBlank()) parts.add(genre)
    if (country.isNotBlank()) parts.add(if (country == "香港") "中国香港" else if (country == "台湾") "中国台湾" else country)
    if (kind == "tv" && subtype.isNotBlank()) parts.add(subtype)
    // With no filters a default tag is used, so tags is never empty.
    if (parts.isEmpty()) parts.add(if (kind == "tv") "电视剧" else "豆瓣高分")
    // Platform matching happens after the fetch, so 100 items are requested per page; page 3
    // starts at 200, and the returned list may hold fewer items after filtering.
    val count = if (vendor != null) 100 else 20
    val start = (page - 1) * count
    return try {
      val query = query(
        "start" to start.toString(),
        "count" to count.toString(),
        "sort" to sort,
        "tags" to parts.joinToString(","),
        "uncollect" to "false",
        "score_range" to "0,10",
      )
      val data = request(
        "https://m.douban.com/rexxar/api/v2/$kind/recommend?$query",
        if (kind == "tv") "https://movie.douban.com/tv/" else "https://movie.douban.com/explore",
      )
      // A missing items array throws, and the catch below then tries the fallback endpoint.
      val list = data.optJSONArray("items") ?: throw IllegalStateException("豆瓣列表结构异常")
      val result = JSONArray()
      for (index in 0 until list.length()) {
        val item = list.optJSONObject(index) ?: continue
        if (item.optString("card") == "doulist") continue
        if (vendor != null) {
          // Keep only items whose vendor icon file name matches the requested platform.
          val icons = item.optJSONArray("vendor_icons") ?: JSONArray()
          var matched = false
          for (iconIndex in 0 until icons.length()) {
            if (icons.optString(iconIndex).substringAfterLast('/').removeSuffix(".png") == vendor) {
              matched = true
              break
            }
          }
          if (!matched) continue
        }
        val picture = item.optJSONObject("pic")
        result.put(
          JSONObject()
            .put("id", item.optString("id"))
            .put("title", item.optString("title"))
            .put("cover", picture?.optString("large")?.ifBlank { picture.optString("normal") } ?: "")
            .put("rate", item.optJSONObject("rating")?.opt("value"))
            .put("subtitle", item.optString("card_subtitle")),
        )
      }
      // hasMore uses the unfiltered list length against total. For example, start 20, 20 items and
      // total 55 give 40 < 55, so true. A missing total gives false.
      JSONObject()
        .put("items", result)
        .put("hasMore", list.length() > 0 && start + list.length() < data.optInt("total", start + list.length()))
        .put("page", page)
    } catch (error: Exception) {
      // Fall back to the older search endpoint unless filtering by platform or rate-limited.
      if (vendor != null || (error.message ?: "").contains("请求受限")) throw error
      // The fallback always uses 20 per page, passes year in its raw start,end form and uses the
      // fixed tag 电影 for movies.
      val query = query(
        "sort" to sort,
        "range" to "0,10",
        "tags" to if (kind == "tv") subtype.ifBlank { "电视剧" } else "电影",
        "start" to ((page - 1) * 20).toString(),
        "genres" to genre,
        "countries" to country,
        "year_range" to year,
      )
      val list = request("https://movie.douban.com/j/new_search_subjects?$query").optJSONArray("data")
        ?: throw IllegalStateException("豆瓣列表结构异常")
      val result = JSONArray()
      for (index in 0 until list.length()) {
        list.optJSONObject(index)?.also { item ->
          result.put(
            JSONObject()
              .put("id", item.optString("id"))
              .put("title", item.optString("title"))
              .put("cover", item.optString("cover"))
              .put("rate", item.opt("rate")),
          )
        }
      }
      // Here hasMore is true only when a full page of 20 comes back.
      JSONObject().put("items", result).put("hasMore", list.length() == 20).put("page", page)
    }
  }
}
