package com.pelvenor.skb;

/**
 * Transform 타입의 객체를 나타내는 Opaque 구조체에 대한 Wrapper 클래스
 */
public class Transform extends Wrapper {

   /**
    * Enumeration for SKB digest algorithms supported
    */
   public enum DigestAlgorithm {
      /** SHA-1 algorithm */
      SKB_DIGEST_ALGORITHM_SHA1,
      /** SHA-224 algorithm */
      SKB_DIGEST_ALGORITHM_SHA224,
      /** SHA-256 algorithm */
      SKB_DIGEST_ALGORITHM_SHA256,
      /** SHA-384 algorithm */
      SKB_DIGEST_ALGORITHM_SHA384,
      /** SHA-512 algorithm */
      SKB_DIGEST_ALGORITHM_SHA512,
      /** MD5 algorithm */
      SKB_DIGEST_ALGORITHM_MD5
   }

   /**
    * Enumeration for SKB signature algorithms supported
    */
   public enum SignatureAlgorithm{
      /** CMAC with the AES-128 Block-Cipher algorithm */
      SKB_SIGNATURE_ALGORITHM_AES_128_CMAC,
      /** HMAC with the SHA-1 algorithm */
      SKB_SIGNATURE_ALGORITHM_HMAC_SHA1,
      /** HMAC with the SHA-224 algorithm */
      SKB_SIGNATURE_ALGORITHM_HMAC_SHA224,
      /** HMAC with the SHA-256 algorithm */
      SKB_SIGNATURE_ALGORITHM_HMAC_SHA256,
      /** HMAC with the SHA-384 algorithm */
      SKB_SIGNATURE_ALGORITHM_HMAC_SHA384,
      /** HMAC with the SHA-512 algorithm */
      SKB_SIGNATURE_ALGORITHM_HMAC_SHA512,
      /** HMAC with the MD5 algorithm */
      SKB_SIGNATURE_ALGORITHM_HMAC_MD5,
      /** RSA signature */
      SKB_SIGNATURE_ALGORITHM_RSA,
      /** RSA signature with SHA-1 */
      SKB_SIGNATURE_ALGORITHM_RSA_SHA1,
      /** RSA signature with SHA-224 */
      SKB_SIGNATURE_ALGORITHM_RSA_SHA224,
      /** RSA signature with SHA-256 */
      SKB_SIGNATURE_ALGORITHM_RSA_SHA256,
      /** RSA signature with SHA-384 */
      SKB_SIGNATURE_ALGORITHM_RSA_SHA384,
      /** RSA signature with SHA-512 */
      SKB_SIGNATURE_ALGORITHM_RSA_SHA512,
      /** RSA signature with MD5 */
      SKB_SIGNATURE_ALGORITHM_RSA_MD5,
      /** DSA signature */
      SKB_SIGNATURE_ALGORITHM_DSA,
      /** ECDSA signature */
      SKB_SIGNATURE_ALGORITHM_ECDSA,
      /** ECDSA signature with SHA-1 */
      SKB_SIGNATURE_ALGORITHM_ECDSA_SHA1,
      /** ECDSA signature with SHA-224 */
      SKB_SIGNATURE_ALGORITHM_ECDSA_SHA224,
      /** ECDSA signature with SHA-256 */
      SKB_SIGNATURE_ALGORITHM_ECDSA_SHA256,
      /** ECDSA signature with SHA-384 */
      SKB_SIGNATURE_ALGORITHM_ECDSA_SHA384,
      /** ECDSA signature with SHA-512 */
      SKB_SIGNATURE_ALGORITHM_ECDSA_SHA512,
      /** ECDSA signature with MD5 */
      SKB_SIGNATURE_ALGORITHM_ECDSA_MD5,
      /** RSASSA-PSS signature with SHA-1 */
      SKB_SIGNATURE_ALGORITHM_RSA_PSS_SHA1,
      /** RSASSA-PSS signature with SHA-224 */
      SKB_SIGNATURE_ALGORITHM_RSA_PSS_SHA224,
      /** RSASSA-PSS signature with SHA-256 */
      SKB_SIGNATURE_ALGORITHM_RSA_PSS_SHA256,
      /** RSASSA-PSS signature with SHA-384 */
      SKB_SIGNATURE_ALGORITHM_RSA_PSS_SHA384,
      /** RSASSA-PSS signature with SHA-512 */
      SKB_SIGNATURE_ALGORITHM_RSA_PSS_SHA512,
      /** RSASSA-PSS signature with MD5 */
      SKB_SIGNATURE_ALGORITHM_RSA_PSS_MD5,
      /** RSASSA-PSS signature with SHA-1, extended variant */
      SKB_SIGNATURE_ALGORITHM_RSA_PSS_SHA1_EX,
      /** RSASSA-PSS signature with SHA-224, extended variant */
      SKB_SIGNATURE_ALGORITHM_RSA_PSS_SHA224_EX,
      /** RSASSA-PSS signature with SHA-256, extended variant */
      SKB_SIGNATURE_ALGORITHM_RSA_PSS_SHA256_EX,
      /** RSASSA-PSS signature with SHA-384, extended variant */
      SKB_SIGNATURE_ALGORITHM_RSA_PSS_SHA384_EX,
      /** RSASSA-PSS signature with SHA-512, extended variant */
      SKB_SIGNATURE_ALGORITHM_RSA_PSS_SHA512_EX,
      /** RSASSA-PSS signature with MD5, extended variant */
      SKB_SIGNATURE_ALGORITHM_RSA_PSS_MD5_EX
   }

   /**
    * Enumeration for SKB transform types supported
    */
   public enum TransformType {
      /** compute digest of input */
      SKB_TRANSFORM_TYPE_DIGEST,
      /** sign input with given SecureData */
      SKB_TRANSFORM_TYPE_SIGN,
      /** verify input signature with given SecureData */
      SKB_TRANSFORM_TYPE_VERIFY
   }

   /**
    * Transform 객체를 생성한다
    *
    * @param handle Transform 객체의 Opaque 구조체에 대한 native 포인터
    */
   public Transform(long handle) {
      // The handle must come from Engine.createTransform and is passed to Wrapper unchanged. Feed
      // input with addBytes or addSecureData, then read the result with getOutput. Whether that
      // result is a digest, a signature or a verification result follows from the TransformType
      // chosen at creation.
      super(handle);
   }

   /**
    * Releases the native transform. Engine requires an explicit call once done, and the garbage
    * collector may also invoke it. Read getOutput before calling it, since the object is gone
    * afterwards.
    */
   @Override
   protected native void finalize();

   /**
    * 입력 바이트열을 추가한다
    *
    * @param in 입력 바이트열
    */
   public native void addBytes(byte[] in);

   /**
    * 입력 바이트열의 일부를 추가한다
    *
    * @param in     입력 바이트열
    * @param offset 시작 위치
    * @param len    길이
    */
   public native void addBytes(byte[] in, int offset, int len);

   /**
    * Works like addBytes, but the input is a SecureData object rather than a Java array, so its
    * content never passes through a byte array on this side. The SecureData must still be live,
    * not yet finalized, when this runs.
    */
   public native void addSecureData(SecureData secureData);

   /**
    * 변환 결과를 반환한다
    *
    * @return 결과 바이트열
    */
   public native byte[] getOutput();

}
