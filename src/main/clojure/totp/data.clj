;; The stored apps: an EDN vector of app maps in ~/.totp.edn, in the order they were added, and the
;; apps imported from otpauth:// and otpauth-migration:// URLs.
(ns totp.data
  (:require [clojure.edn :as edn]
            [clojure.string :as str])
  (:import (java.io File)
           (java.net URLDecoder)
           (com.google.protobuf CodedInputStream)
           (org.apache.commons.codec.binary Base32 Base64)))

(def cfg-file (str (System/getProperty "user.home") File/separator ".totp.edn"))

(defn exists-config []
  (.exists (File. ^String cfg-file)))

(defn load-config []
  (edn/read-string (slurp cfg-file)))

(defn store-config [cfg]
  (spit cfg-file (pr-str cfg)))

(defn create-cfg-file []
  (store-config []))

(defn get-app [cfg name]
  (first (filter #(= name (:name %)) cfg)))

;; An app of the same name is replaced where it stands; a new one goes at the end.
(defn add-app [cfg name secret user issuer algorithm digits period]
  (let [app {:name name :secret secret :user user :issuer issuer
             :algorithm algorithm :digits digits :period period}]
    (if (get-app cfg name)
      (mapv #(if (= name (:name %)) app %) cfg)
      (conj (vec cfg) app))))

(defn delete-app [cfg name]
  (vec (remove #(= name (:name %)) cfg)))

(defn list-apps [cfg]
  (map :name cfg))

(defn- url-decode [s]
  (URLDecoder/decode (str s) "UTF-8"))

;; The decoded path after the scheme and host (the label of an otpauth URL), and the decoded query
;; parameters by name.
(defn- parse-url [url]
  (let [[_ path query] (re-matches #"[^:]+://[^/?]*/?([^?]*)\??(.*)" url)]
    [(url-decode path)
     (into {} (for [param (str/split query #"&")
                    :let [[k v] (str/split param #"=" 2)]]
                [k (url-decode v)]))]))

;; otpauth://totp/ISSUER:ACCOUNT?secret=…&issuer=…&algorithm=…&digits=…&period=…
(defn import-from-url-create [cfg name url]
  (let [[label params] (parse-url url)
        [prefix account] (if (str/includes? label ":") (str/split label #":\s*" 2) [nil label])]
    (add-app cfg name (params "secret") account (or (params "issuer") prefix)
             (str/lower-case (params "algorithm" "sha1"))
             (parse-long (params "digits" "6"))
             (parse-long (params "period" "30")))))

;; The [number value] pairs of a protobuf message's fields, in order: varints as longs and
;; length-delimited fields as bytes; other wire types are skipped.
(defn- proto-fields [^bytes message]
  (let [in (CodedInputStream/newInstance message)]
    (loop [fields []]
      (let [tag (.readTag in)]
        (case (bit-and tag 7)
          0 (if (zero? tag)
              fields
              (recur (conj fields [(bit-shift-right tag 3) (.readInt64 in)])))
          2 (recur (conj fields [(bit-shift-right tag 3) (.toByteArray (.readBytes in))]))
          (do (.skipField in tag) (recur fields)))))))

;; otpauth-migration://offline?data=… : field 1 of the payload repeats, one account each, holding
;; 1 secret, 2 account name, 3 issuer, 4 algorithm and 5 digits. The export carries no period.
(defn import-from-url-export [cfg name url]
  (let [payload (.decode (Base64.) ^String ((second (parse-url url)) "data"))
        accounts (for [[field account] (proto-fields payload) :when (= 1 field)]
                   (into {} (proto-fields account)))
        text #(some-> ^bytes % (String. "UTF-8"))]
    (reduce (fn [cfg [i {secret 1 user 2 issuer 3 algorithm 4 digits 5}]]
              (add-app cfg (if (next accounts) (str name "-" (inc i)) name)
                       (.encodeToString (Base32.) ^bytes secret) (text user) (text issuer)
                       (get {2 "sha256" 3 "sha512"} algorithm "sha1")
                       (if (= 2 digits) 8 6)
                       30))
            cfg
            (map-indexed vector accounts))))
