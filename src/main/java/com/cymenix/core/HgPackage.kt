/*
 * Validates an HGhubX package held as JSON and converts it into a source descriptor for the
 * QuickJS runtime. matches() is a quick shape check. convert() enforces the versions, the id, the
 * name, the code size, the absence of a signature and the core capabilities, then builds the
 * descriptor and pairs it with the inline script. Network declarations pass through origins(),
 * which normalizes each entry with origin() and removes duplicates.
 */
package com.cymenix.core

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object HgPackage{
 /**
  * Checks only the runtime kind and that capabilities is an object, so a match does not mean
  * convert() will accept the package.
  */
 fun matches(pkg:JSONObject):Boolean=pkg.optJSONObject("manifest")?.optJSONObject("runtime")?.optString("kind")=="quickjs" && pkg.optJSONObject("manifest")?.opt("capabilities") is JSONObject
 fun origins(m:JSONObject,key:String):List<String>{val values=m.optJSONObject("network")?.optJSONArray(key)?:JSONArray();require(values.length()<=16){"网络地址数量超限"}
 // publishOrigins entries may carry a path; all others need an empty or "/" path, and query or
 // fragment is refused for every key. Duplicates are removed after normalization, while the
 // 16-entry limit applies before it.
 return List(values.length()){val raw=values.getString(it);val uri=java.net.URI(raw);require(key=="publishOrigins" || (uri.rawPath ?: "") in listOf("", "/")) {"网络声明必须为 HTTPS origin"};require(uri.rawQuery==null&&uri.fragment==null){"网络声明必须为 HTTPS origin"};origin(raw)}.distinct()}
 /**
  * The scheme is matched case-insensitively, the host is lowercased, and port 443 or an absent
  * port is dropped, so both give the same string, while port 8443 is kept as ":8443".
  */
 fun origin(raw:String):String{val uri=java.net.URI(raw);require(uri.scheme.equals("https",true)&&uri.host!=null&&uri.userInfo==null){"仅允许声明的 HTTPS 地址"};val port=if(uri.port==-1||uri.port==443)"" else ":${uri.port}";return "https://${uri.host.lowercase(Locale.ROOT)}$port"}
 fun convert(pkg:JSONObject):Pair<JSONObject,String>{val m=pkg.getJSONObject("manifest");require(pkg.optInt("schemaVersion")==1 && m.optInt("schemaVersion")==1 && m.optString("apiVersion")=="1" && m.getJSONObject("runtime").optString("entry")=="inline"){"不支持的 HGhubX 包版本"}
  // The id must start and end with a lowercase letter or digit. Version and code limits count
  // UTF-8 bytes, not characters.
  val id=m.optString("id");require(id.length in 3..96 && id.matches(Regex("[a-z0-9][a-z0-9._-]*[a-z0-9]")) && ".." !in id){"HGhubX 源 ID 无效"};require(m.optString("name").length in 1..80 && m.optString("name").all{it!='<'&&it!='>'}){"HGhubX 名称无效"};require(m.optString("version").toByteArray().size in 1..32){"HGhubX 版本无效"};require(pkg.optString("code").isNotBlank() && pkg.optString("code").toByteArray().size<=262144){"HGhubX 规则为空或超限"}
  require(!pkg.has("signature")||pkg.isNull("signature")){"此包包含签名；当前适配尚不能校验 HGhubX 签名，未安装"}
  val capabilities=m.getJSONObject("capabilities");require(capabilities.optBoolean("search") && capabilities.optJSONObject("detail")?.optBoolean("episodes")==true){"HGhubX 包缺少核心视频接口声明"}
  // publishOrigins is only validated, not used for hosts
  val source=origins(m,"origins");val media=origins(m,"mediaOrigins");origins(m,"publishOrigins")
  // The first 28 hex characters of the id's SHA-256, so one id always maps to the same hg_ id.
  val digest=java.security.MessageDigest.getInstance("SHA-256").digest(id.toByteArray()).joinToString("") {"%02x".format(it)}.take(28)
  val out=JSONObject().put("id","hg_$digest").put("name",m.getString("name")).put("version",m.getString("version")).put("description",m.optString("description")).put("runtime","quickjs").put("api",1).put("dialect","hghubx-v1").put("hgManifest",m).put("capabilities",JSONArray().put("search"))
  // Hosts keep only the host name, so the same host on different ports yields one entry.
  return out.put("hosts",JSONArray((source+media).map{java.net.URI(it).host}.distinct())).put("experimental",true) to pkg.optString("code")}
}
