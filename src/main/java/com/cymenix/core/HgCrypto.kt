/*
 * Holds one-shot P-256 key pairs for ECDH and turns each agreed secret into 32-byte keys with
 * HKDF-SHA256, alongside Base64, HMAC and AES-GCM helpers. create() makes a key pair, stores it in
 * a map under an integer handle and returns the public point. derive() later takes that handle and
 * a peer point, removes the stored pair and returns one key per info string. Each handle therefore
 * serves exactly one derive call.
 */
package com.cymenix.core

import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The handle counter only rises and starts at 1, so one instance issues at most 16 key pairs in
 * total, whether or not earlier ones were consumed.
 */
class HgCrypto{private val keys=HashMap<Int,KeyPair>();private var next=0;data class PublicKey(val handle:Int,val bytes:ByteArray);fun create():PublicKey{require(next<16){"临时密钥数量超限"}
 val g=KeyPairGenerator.getInstance("EC");g.initialize(ECGenParameterSpec("secp256r1"));val p=g.generateKeyPair();val pub=(p.public as ECPublicKey);val h=++next;keys[h]=p
 // uncompressed EC point: 0x04 || X || Y
 val raw=byteArrayOf(4)+pub.w.affineX.coordinate()+pub.w.affineY.coordinate();return PublicKey(h,raw)}
 // ECDH with a one-shot key, then HKDF-SHA256 (extract + one expand block per info)
 fun derive(handle:Int,peer:ByteArray,salt:ByteArray,infos:List<String>):List<ByteArray>{require(infos.size in 1..8){"HKDF 参数超限"};require(infos.all{it.toByteArray().size<=4096}){"HKDF 参数超限"};require(salt.size<=4096){"HKDF 参数超限"};val own=keys.remove(handle)?:throw IllegalStateException("ECDH handle 无效或已消费")
  // Bytes 1–32 and 33–64 are read as unsigned X and Y.
  require(peer.size==65&&peer[0]==4.toByte()){"ECDH 公钥格式无效"};val point=ECPoint(BigInteger(1,peer.copyOfRange(1,33)),BigInteger(1,peer.copyOfRange(33,65)))
  // The curve parameters come from the stored key. An empty salt becomes 32 zero bytes; each
  // output is HMAC(prk, info || 0x01), the first expand block, so every key is 32 bytes. The
  // secret and prk are zeroed even if an HMAC throws.
  val public=KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(point,(own.public as ECPublicKey).params));val ka=KeyAgreement.getInstance("ECDH");ka.init(own.private);ka.doPhase(public,true);val secret=ka.generateSecret();val prk=hmac(if(salt.isEmpty())ByteArray(32) else salt,secret);try{return infos.map{hmac(prk,it.toByteArray()+byteArrayOf(1))}}finally{secret.fill(0);prk.fill(0)}}
 // left-pads or trims the big-endian value to exactly 32 bytes
 companion object{private fun BigInteger.coordinate():ByteArray{val src=toByteArray();val out=ByteArray(32);System.arraycopy(src,(src.size-32).coerceAtLeast(0),out,(32-src.size).coerceAtLeast(0),src.size.coerceAtMost(32));return out}
  /**
   * The standard alphabet is tried first; if it throws, the URL-safe decoder is tried and its
   * exception propagates.
   */
  fun decode(s:String):ByteArray{require(s.length<=3145728){"Base64 输入超限"};return runCatching{java.util.Base64.getDecoder().decode(s)}.getOrElse{java.util.Base64.getUrlDecoder().decode(s)}}
  fun b64(b:ByteArray)=java.util.Base64.getEncoder().encodeToString(b)
  fun url(b:ByteArray)=java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(b)
  /**
   * An empty key becomes one zero byte because SecretKeySpec rejects empty keys; HMAC zero-pads
   * keys anyway, so the result matches empty-key HMAC.
   */
  fun hmac(key:ByteArray,data:ByteArray):ByteArray{require(key.size<=4096&&data.size<=2*1024*1024){"HMAC 输入超限"};return Mac.getInstance("HmacSHA256").apply{init(SecretKeySpec(if(key.isEmpty())byteArrayOf(0) else key,"HmacSHA256"))}.doFinal(data)}
  /**
   * The 128-bit tag is appended on encrypt and checked on decrypt, where a mismatch or differing
   * AAD throws.
   */
  fun gcm(encrypt:Boolean,key:ByteArray,nonce:ByteArray,data:ByteArray,aad:ByteArray):ByteArray{require(key.size==32&&nonce.size==12&&data.size<=2*1024*1024&&aad.size<=64*1024){"AES-GCM 参数无效"};return Cipher.getInstance("AES/GCM/NoPadding").apply{init(if(encrypt)Cipher.ENCRYPT_MODE else Cipher.DECRYPT_MODE,SecretKeySpec(key,"AES"),GCMParameterSpec(128,nonce));updateAAD(aad)}.doFinal(data)}}}
