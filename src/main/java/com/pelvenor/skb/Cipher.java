package com.pelvenor.skb;

/**
 * 암호화/복호화를 위한 Cipher 타입의 객체를 나타내는 Opaque 구조체에 대한 Wrapper 클래스
 */
public class Cipher extends Wrapper {

   /**
    * set this flag if you want to tell DirectFire SKB Engine to use high-speed
    * implementation in performance/security tradeoffs for the cipher
    */
   public static final int SKB_CIPHER_FLAG_HIGH_SPEED = 0x00000001;

   /**
    * Enumeration for SKB cipher algorithms types
    */
   public enum CipherAlgorithm {
      /** null (mock) algorithm */
      SKB_CIPHER_ALGORITHM_NULL,
      /** <b>AES-128 with ECB mode</b> */
      SKB_CIPHER_ALGORITHM_AES_128_ECB,
      /** <b>AES-128 with CBC mode</b> */
      SKB_CIPHER_ALGORITHM_AES_128_CBC,
      /** <b>AES-128 with CTR mode</b> */
      SKB_CIPHER_ALGORITHM_AES_128_CTR,
      /** <b>RSA with PKCS#1 v1.5 padding</b> */
      SKB_CIPHER_ALGORITHM_RSA_1_5,
      /** <b>RSA with OAEP padding using MD5</b> */
      SKB_CIPHER_ALGORITHM_RSA_OAEP_MD5,
      /** standard <b>RSA with OAEP padding</b> */
      SKB_CIPHER_ALGORITHM_RSA_OAEP,
      /** <b>RSA with OAEP padding using SHA-224 algorithm</b> */
      SKB_CIPHER_ALGORITHM_RSA_OAEP_SHA224,
      /** <b>RSA with OAEP padding using SHA-256 algorithm</b> */
      SKB_CIPHER_ALGORITHM_RSA_OAEP_SHA256,
      /** <b>RSA with OAEP padding using SHA-384 algorithm</b> */
      SKB_CIPHER_ALGORITHM_RSA_OAEP_SHA384,
      /** <b>RSA with OAEP padding using SHA-512 algorithm</b> */
      SKB_CIPHER_ALGORITHM_RSA_OAEP_SHA512,
      /** ElGamal over elliptic curves */
      SKB_CIPHER_ALGORITHM_ECC_ELGAMAL,
      /** <b>AES-192 with ECB mode</b> */
      SKB_CIPHER_ALGORITHM_AES_192_ECB,
      /** <b>AES-192 with CBC mode</b> */
      SKB_CIPHER_ALGORITHM_AES_192_CBC,
      /** <b>AES-192 with CTR mode</b> */
      SKB_CIPHER_ALGORITHM_AES_192_CTR,
      /** <b>AES-256 with ECB mode</b> */
      SKB_CIPHER_ALGORITHM_AES_256_ECB,
      /** <b>AES-256 with CBC mode</b> */
      SKB_CIPHER_ALGORITHM_AES_256_CBC,
      /** <b>AES-256 with CTR mode</b> */
      SKB_CIPHER_ALGORITHM_AES_256_CTR,
      /** <b>DES with ECB mode</b> */
      SKB_CIPHER_ALGORITHM_DES_ECB,
      /** <b>DES with CBC mode</b> */
      SKB_CIPHER_ALGORITHM_DES_CBC,
      /** <b>3DES with ECB mode</b> */
      SKB_CIPHER_ALGORITHM_TRIPLE_DES_ECB,
      /** <b>3DES with CBC mode</b> */
      SKB_CIPHER_ALGORITHM_TRIPLE_DES_CBC,
      /** <b>RSA with no padding</b> */
      SKB_CIPHER_ALGORITHM_RSA,
      /** AES with user-specified block and mode */
      SKB_CIPHER_ALGORITHM_NIST_AES,
      /** AES for CMLA procedures */
      SKB_CIPHER_ALGORITHM_AES_CMLA,
      /** <b>RSA for CMLA procedures</b> */
      SKB_CIPHER_ALGORITHM_RSA_CMLA,
      /** XOR operation between input and key */
      SKB_CIPHER_ALGORITHM_XOR
   }

   /**
    * Enumeration for SKB cipher algorithm direction
    */
   public enum CipherDirection {
      /** encrypt plaintext to ciphertext */
      SKB_CIPHER_DIRECTION_ENCRYPT,
      /** decrypt ciphertext to plaintext */
      SKB_CIPHER_DIRECTION_DECRYPT
   }

   /**
    * Enumeration for SKB CBC padding type
    */
   public enum CbcPadding {
      /** No padding on CBC encrypted data */
      SKB_CBC_PADDING_TYPE_NONE,
      /** Use padding on CBC encrypted data based on XMLENC standard padding */
      SKB_CBC_PADDING_TYPE_XMLENC
   }


   /**
    * Cipher 객체를 생성한다
    *
    * @param handle Cipher 객체의 Opaque 구조체에 대한 native 포인터
    */
   public Cipher(long handle) {
      // The handle must point to a live native Cipher object, as returned by Engine.createCipher.
      // It is passed to Wrapper unchanged and nothing here checks it, so a made-up value is not
      // caught on the Java side.
      super(handle);
   }

   /**
    * Releases the native cipher. Engine's documentation requires callers to call this explicitly
    * when they are done. Because it overrides Object.finalize, the garbage collector may also
    * invoke it once the object is unreachable. Do not call processBuffer after it has run, since
    * the underlying object has been released.
    */
   @Override
   protected native void finalize();

   /**
    * 암호화/복호화한다
    *
    * @param in 입력 버퍼
    * @param inOffset 입력 버퍼의 시작 위치
    * @param inLen 입력 버퍼의 길이
    * @param initVector Initial Vector 값
    * @param out 출력 버퍼 (null이면 출력 길이만 반환한다)
    * @param outOffset 출력 버퍼의 시작 위치
    * @return 출력 버퍼의 길이
    */
   public native int processBuffer(byte[] in, int inOffset, int inLen, byte[] initVector, byte[] out, int outOffset);
}
