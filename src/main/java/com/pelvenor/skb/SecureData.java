package com.pelvenor.skb;

import com.pelvenor.skb.parameters.DerivationParameters;
import com.pelvenor.skb.parameters.EccParameters;
import com.pelvenor.skb.parameters.ExportParameters;
import com.pelvenor.skb.parameters.WrappingParameters;

/**
 * SecureData 타입의 객체를 나타내는 Opaque 구조체에 대한 Wrapper 클래스
 */
public class SecureData extends Wrapper {

   /**
    * SecureData 정보
    */
   public static class DataInfo {
      /**
       * DataInfo has public mutable fields and holds no reference to the SecureData it describes,
       * so editing them changes nothing in the native object.
       */
      public DataType type;
      public int size;
   }

   /**
    * Enumeration for SKB data types supported
    */
   public enum DataType {
      /** secure byte array */
      SKB_DATA_TYPE_BYTES,
      /** <b>RSA private key</b> */
      SKB_DATA_TYPE_RSA_PRIVATE_KEY,
      /** ECC private key */
      SKB_DATA_TYPE_ECC_PRIVATE_KEY,
      /** <b>RSA public key context</b> */
      SKB_DATA_TYPE_RSA_PUBLIC_KEY_CONTEXT
   }

   /**
    * Enumeration for SKB data formats supported
    */
   public enum DataFormat {
      /** raw format */
      SKB_DATA_FORMAT_RAW,
      /** PKCS#8 format of private key */
      SKB_DATA_FORMAT_PKCS8,
      /** PKCS#1 format of private key */
      SKB_DATA_FORMAT_PKCS1,
      /** raw binary ECC format */
      SKB_DATA_FORMAT_ECC_BINARY
   }

   /**
    * Enumeration for supported derivation algorithms
    */
   public enum DerivationAlgorithm {
      /** byte-by-byte XOR of the content of two #::SecureData objects */
      SKB_DERIVATION_ALGORITHM_XOR,
      /**
       * copies a specified number of bytes from the given memory chunk
       * into the new #::SecureData object */
      SKB_DERIVATION_ALGORITHM_SLICE,
      /**
       * copies a specified number of blocks with given size
       * from the given memory chunk into the new ::SecureData object */
      SKB_DERIVATION_ALGORITHM_BLOCK_SLICE,
      /**
       * copies the bytes from the given memory chunk
       * which are specified by their indexes */
      SKB_DERIVATION_ALGORITHM_SELECT_BYTES,
      /**
       * calculates a SHA1 hash over the content of the
       * #::SecureData object */
      SKB_DERIVATION_ALGORITHM_SHA_1,
      /**
       * calculates a SHA256 hash over the content of the
       * #::SecureData object */
      SKB_DERIVATION_ALGORITHM_SHA_256,
      /**
       * calculates a SHA384 hash over the content of the
       * #::SecureData object */
      SKB_DERIVATION_ALGORITHM_SHA_384,
      /**
       * creates a new #::SecureData object by reversing the content
       * of the given #::SecureData object */
      SKB_DERIVATION_ALGORITHM_REVERSE_BYTES,
      /**
       * AES-CMAC-128 counter mode derivation, NIST SP-800-108.
       */
      SKB_DERIVATION_ALGORITHM_NIST_800_108_COUNTER_CMAC_AES128,
      /**
       * AES-CMAC-128 counter mode derivation with 16-bit key length, NIST SP-800-108.
       */
      SKB_DERIVATION_ALGORITHM_NIST_800_108_COUNTER_CMAC_AES128_L16BIT,
      /**
       * OMA DRM KDF2 derivation algorithm.
       */
      SKB_DERIVATION_ALGORITHM_OMA_DRM_KDF2,
      /**
       * Cipher. Uses a cipher to process content of the given #::SecureData,
       * resulting value is representing new #::SecureData.
       */
      SKB_DERIVATION_ALGORITHM_CIPHER,
      /**
       * Raw bytes from ECC. Uses raw bytes from ECC private key, builds a new #::SecureData
       * from those values.
       */
      SKB_DERIVATION_ALGORITHM_RAW_BYTES_FROM_ECC_PRIVATE,
      /**
       * CMLA KDF key derivation algorithm.
       */
      SKB_DERIVATION_ALGORITHM_CMLA_KDF,
      /**
       * key derivation combining SHA and AES operations.
       */
      SKB_DERIVATION_ALGORITHM_SHA_AES
   }

   /**
    * Chooses the form that export() produces. Bytes exported this way come back in through
    * Engine.createDataFromExported. Engine.upgradeExportedData converts exported data into a form
    * the current engine can use.
    */
   public enum ExportTarget {
      SKB_EXPORT_TARGET_CLEARTEXT,
      SKB_EXPORT_TARGET_PERSISTENT,
      SKB_EXPORT_TARGET_CROSS_ENGINE,
      SKB_EXPORT_TARGET_CUSTOM
   }

   /**
    * SecureData 객체를 생성한다
    *
    * @param handle SecureData 객체의 Opaque 구조체에 대한 native 포인터
    */
   public SecureData(long handle) {
      // The handle must point to a live native SecureData, as returned by Engine's create,
      // generate and wrap methods or by derive and computeSecret. It is passed to Wrapper
      // unchanged and is not checked here.
      super(handle);
   }

   /**
    * Releases the native data. Engine requires callers to call this explicitly, and the garbage
    * collector may also invoke it once the object is unreachable. A SecureData returned by derive
    * is a separate object and is released on its own.
    */
   @Override
   protected native void finalize();

   /**
    * SecureData.DataInfo 객체를 반환한다
    *
    * @return {@link SecureData.DataInfo} 객체
    */
   public native SecureData.DataInfo getInfo();

   /**
    * 새 {@link SecureData} 객체를 유도한다
    *
    * @param derivationAlgo   유도 알고리듬
    * @param derivationParams 유도에 쓸 파라미터의 {@link DerivationParameters} 객체
    * @return 유도된 {@link SecureData} 객체
    */
   public native SecureData derive(DerivationAlgorithm derivationAlgo, DerivationParameters derivationParams);

   /**
    * 암호화된 바이트열를 반환한다
    *
    * @param wrapAlgo   바이트열 암호화에 쓸 알고리듬
    * @param wrapParams wrap을 수행에 쓸 파라미터의 {@link WrappingParameters} 객체
    * @param wrapKey    wrap을 수행에 쓸 wrapping key의 {@link SecureData} 객체
    * @return 바이트열
    */
   public native byte[] wrap(Cipher.CipherAlgorithm wrapAlgo, WrappingParameters wrapParams, SecureData wrapKey);

   /**
    * 지정한 대상으로 내보낸 바이트열을 반환한다
    *
    * @param target 내보낼 대상
    * @param params 내보내기에 쓸 파라미터의 {@link ExportParameters} 객체
    * @return 내보낸 바이트열
    */
   public native byte[] export(SecureData.ExportTarget target, ExportParameters params);

   /**
    * 공개키를 반환한다
    *
    * @param format 공개키의 {@link SecureData.DataFormat} 형식
    * @param params ECC를 위한 파라미터의 {@link EccParameters} 객체
    * @return 공개키 바이트열
    */
   public native byte[] getPublicKey(SecureData.DataFormat format, EccParameters params);
}
