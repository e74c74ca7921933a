/*
 * Turns titles into unique file-safe names. Forbidden and control characters become '_', and
 * Windows device names get a '_' prefix. Each name is capped at 120 UTF-8 bytes, and
 * case-insensitive duplicates get " (2)", " (3)" and so on.
 */
package com.cymenix.core

import java.text.Normalizer

object ModuleExportNames{
 private const val LIMIT=120
 /**
  * This is matched against the text before the first dot, so "con.txt" becomes "_con.txt".
  */
 private val reserved=Regex("(?i)CON|PRN|AUX|NUL|COM[0-9]|LPT[0-9]")
 private val invalid=setOf('<','>',':','"','/','\\','|','?','*')
 // cuts by whole code points so the UTF-8 size stays within limit
 private fun fit(value:String,limit:Int):String{val builder=StringBuilder();var used=0;var index=0;while(index<value.length){val point=value.codePointAt(index);val chunk=String(Character.toChars(point));used+=chunk.toByteArray().size;if(used>limit)break;builder.append(chunk);index+=Character.charCount(point)};return builder.toString().trim().trimEnd('.',' ')}
 private fun base(title:String,fallback:String):String{val raw=Normalizer.normalize(title,Normalizer.Form.NFC).map{if(it in invalid||it.isISOControl())'_' else it}.joinToString("").trim().trimEnd('.',' ').ifBlank{fallback};return fit(if(reserved.matches(raw.substringBefore('.').trimEnd()))"_$raw" else raw,LIMIT).ifBlank{""}}
 /**
  * The root is shortened to leave room for the suffix. For example, "Notes" then "notes" gives
  * "Notes" and "notes (2)".
  */
 fun allocate(titles:List<Pair<String,String>>):List<String>{val used=HashSet<String>();return titles.map{(title,fallback)->val root=base(title,fallback);var name=root;var index=2;while(!used.add(name.lowercase())){val suffix=" ($index)";name=fit(root,LIMIT-suffix.length)+suffix;index++};name}}
}
