/*
 * Sets up an encrypted, length-prefixed byte channel over a pair of data streams. Each side makes
 * a fresh P-256 key pair, swaps public keys in size-prefixed frames, runs ECDH, and hashes the
 * secret with an order-fixed transcript into a master key. One key per direction and an 8-digit
 * pairing code are derived from the master key. Both ends must call handshake with opposite sender
 * flags, and then the returned Channel uses a counter nonce on each frame, so frames must be
 * received in the order they were sent.
 */
package com.cymenix.core

import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object LanWire{
 const val MAX_FRAME=1 shl 20
 fun keys() = KeyPairGenerator.getInstance("EC").apply{initialize(ECGenParameterSpec("secp256r1"))}.generateKeyPair()
 private fun hash(vararg chunks:ByteArray):ByteArray=MessageDigest.getInstance("SHA-256").let{d->chunks.forEach(d::update);d.digest()}
 fun writeRaw(out:DataOutputStream,b:ByteArray){require(b.size<=MAX_FRAME);out.writeInt(b.size);out.write(b);out.flush()}
 /**
  * The length is checked before allocating, so a negative or oversized prefix fails with no buffer
  * made; handshake passes 512 for key frames.
  */
 fun readRaw(input:DataInputStream,max:Int=MAX_FRAME):ByteArray=input.readInt().let{require(it in 0..max){"局域网消息长度无效"};ByteArray(it).also(input::readFully)}
 fun handshake(input:DataInputStream,out:DataOutputStream,sender:Boolean):Channel{
 // The sender writes before reading and the receiver reads before writing, so the two ends never
 // both wait on a read.
 val own=keys();val mine=own.public.encoded;val peer=if(sender){writeRaw(out,mine);readRaw(input,512)}else{readRaw(input,512).also{writeRaw(out,mine)}}
 val key=KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(peer))
 val secret=KeyAgreement.getInstance("ECDH").apply{init(own.private);doPhase(key,true)}.generateSecret()
 // The transcript is always the sender's key then the receiver's key, so both ends hash the same
 // bytes.
 val transcript=if(sender)hash(mine,peer)else hash(peer,mine)
 val master=hash("master".toByteArray(),secret,transcript)
 val send=hash(master,"send".toByteArray());val receive=hash(master,"receive".toByteArray())
 // 8-digit code both sides can compare to confirm the pairing
 val code=((ByteBuffer.wrap(hash(master,"verify".toByteArray())).int.toUInt()%100_000_000u).toString().padStart(8,'0'))
 // The sender's write key is the receiver's read key.
 return Channel(input,out,if(sender) send else receive,if(sender) receive else send,code)
 }
 class Channel(private val input:DataInputStream,private val out:DataOutputStream,private val writeKey:ByteArray,private val readKey:ByteArray,val code:String){
 private var writeCounter=0L;private var readCounter=0L
 // the per-direction message counter serves as the GCM nonce
 private fun crypt(key:ByteArray,index:Long,mode:Int,data:ByteArray):ByteArray=Cipher.getInstance("AES/GCM/NoPadding").apply{
 init(mode,SecretKeySpec(key,"AES"),GCMParameterSpec(128,ByteBuffer.allocate(12).putInt(0).putLong(index).array()))}.doFinal(data)
 /**
  * GCM appends a 16-byte tag, so this cap keeps each frame within MAX_FRAME.
  */
 fun send(data:ByteArray){require(data.size<=MAX_FRAME-16);writeRaw(out,crypt(writeKey,writeCounter++,Cipher.ENCRYPT_MODE,data))}
 /**
  * This counter must match the peer's write counter, so a dropped or reordered frame fails the tag
  * check.
  */
 fun receive():ByteArray=crypt(readKey,readCounter++,Cipher.DECRYPT_MODE,readRaw(input))
 fun text(value:String)=send(value.toByteArray())
 fun text():String=receive().toString(Charsets.UTF_8)
 }
}
