;; Stands in for cli-matic, which no registry reachable here serves: only run-cmd, written from how
;; totp.app calls it, with the option parsing handed to org.clojure/tools.cli. A numeric :short is
;; the position of a positional argument, :default :present makes an option required, and a set as
;; :type accepts only its members.
(ns cli-matic.core
  (:require [clojure.string :as str]
            [clojure.tools.cli :refer [parse-opts]]))

(defn- convert [{:keys [type]} value]
  (cond
    (= :int type) (parse-long value)
    (set? type) (type value)
    :else value))

(defn- invalid [{:keys [option type]}]
  (str option " must be " (if (set? type) (str "one of " (str/join ", " (sort type))) "an integer")))

(defn- option-spec [{:keys [option short as type default] :as opt}]
  (cond-> [(when (string? short) (str "-" short))
           (str "--" option (when (not= :with-flag type) (str " " (str/upper-case option))))
           as]
    (not= :with-flag type) (conj :parse-fn #(convert opt %) :validate [some? (invalid opt)])
    (not (contains? #{nil :present} default)) (conj :default default)))

(defn- command-help [app {:keys [command short description opts examples]} summary]
  (str/join "\n" (concat [(str "NAME:\n " (:command app) " " command (when short (str ", " short))
                               " - " description)
                          (str "\nUSAGE:\n " (:command app) " " command " [options] "
                               (str/join " " (for [{:keys [option]} (sort-by :short (filter (comp number? :short) opts))]
                                               (str/upper-case option))))
                          "\nOPTIONS:" summary "\nEXAMPLES:"]
                         examples)))

(defn- global-help [{:keys [command version description]} commands]
  (str/join "\n" (concat [(str "NAME:\n " command " - " (str/join " " description))
                          (str "\nUSAGE:\n " command " [--help | --version] COMMAND [options]")
                          (str "\nVERSION:\n " version)
                          "\nCOMMANDS:"]
                         (for [{:keys [command short description]} commands]
                           (format "   %-14s %s" (str command (when short (str ", " short)))
                                   description)))))

(defn- fail [message help]
  (println "** ERROR: **" message "\n")
  (println help)
  1)

;; Each option takes its value from --option or -x, else from its position among the arguments;
;; what is wrong comes back as a message instead.
(defn- option-values [opts options arguments]
  (reduce (fn [values {:keys [option short default] :as opt}]
            (let [k (keyword option)
                  arg (when (and (number? short) (nil? (values k))) (nth arguments short nil))
                  v (if arg (convert opt arg) (values k))]
              (cond
                (and arg (nil? v)) (reduced (str (invalid opt) ", not " arg))
                (and (nil? v) (= :present default)) (reduced (str "Missing option: " option))
                :else (assoc values k v))))
          options
          opts))

;; The command's function gets the values in one map, with all positional arguments as :_arguments.
(defn- run-command [app {:keys [opts runs] :as command} args]
  (let [{:keys [options arguments errors summary]}
        (parse-opts args (conj (mapv option-spec opts) [nil "--help" "Shows this help"]))
        help (command-help app command summary)
        values (option-values opts options arguments)]
    (cond
      (:help options) (do (println help) 0)
      (seq errors) (fail (str/join "\n" errors) help)
      (string? values) (fail values help)
      :else (do (runs (assoc values :_arguments (vec arguments)))
                0))))

;; Runs the command that args name and then ends the JVM with its status, since the continuous
;; modes leave a Timer thread running.
(defn run-cmd [args {:keys [app commands]}]
  (let [[name & more] args
        command (first (filter #(some #{name} [(:command %) (:short %)]) commands))]
    (System/exit
     (cond
       command (run-command app command more)
       (= "--version" name) (do (println (:command app) (:version app)) 0)
       (= "--help" name) (do (println (global-help app commands)) 0)
       :else (fail (str "Unknown command: " (or name "none given")) (global-help app commands))))))
