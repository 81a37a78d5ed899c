;; Time-based one-time passwords (RFC 6238) for the Base32 secrets that totp.app hands in.
(ns totp.core
  (:require [clojure.string :as str])
  (:import (java.nio ByteBuffer)
           (javax.crypto Mac)
           (javax.crypto.spec SecretKeySpec)
           (org.apache.commons.codec.binary Base32)))

;; The one place the clock is read, so that a test can fix the time.
(defn- now-seconds []
  (quot (System/currentTimeMillis) 1000))

;; The HMAC of the time step (RFC 4226's counter), dynamically truncated to 31 bits and cut to the
;; last `digits` decimal digits, left-padded with zeros.
(defn get-otp [secret algorithm digits period]
  (let [mac-name (str "Hmac" (str/upper-case algorithm))
        mac (doto (Mac/getInstance mac-name)
              (.init (SecretKeySpec. (.decode (Base32.) ^String secret) mac-name)))
        hash (.doFinal mac (.array (.putLong (ByteBuffer/allocate 8) (quot (now-seconds) period))))
        offset (bit-and (aget hash (dec (alength hash))) 0xf)
        code (bit-and (.getInt (ByteBuffer/wrap hash) offset) 0x7fffffff)]
    (format (str "%0" digits "d") (rem code (long (Math/pow 10 digits))))))
