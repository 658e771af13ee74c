/*
 * Supplies every user-visible text of the TV UI in two languages through one Strings object, which
 * composables reach through the LocalStrings composition local. Each property getter or function
 * passes its two variants to tr, or to tx for non-text values, and that helper returns the variant
 * at the current language's ordinal. Call sites therefore read s.save or s.tMinAgo(3) without
 * branching. Nothing is cached: each read rebuilds the argument array and selects again. Because
 * lang is immutable, changing the language means providing a new Strings instance through
 * LocalStrings.
 */
package com.valnotor.iptvtv.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/**
 * Default used when no CompositionLocalProvider above the reader supplies a value, so such a
 * composable gets the Lang.PT table. Because this is compositionLocalOf and not
 * staticCompositionLocalOf, providing a different Strings instance recomposes only the composables
 * that read LocalStrings.current, not the whole subtree.
 */
val LocalStrings: ProvidableCompositionLocal<Strings> = compositionLocalOf { Strings(Lang.PT) }

/**
 * Central UI string table (i18n). Each property is already resolved for the
 * current language — no `if (lang == PT)` branching at the call-site.
 */
class Strings(val lang: Lang) {

    /**
     * The only place that branches on the language. Returns the variant at the
     * language's ordinal (PT first, then EN); falls back to the first variant
     * when there is no column for the language.
     */
    private fun tr(vararg values: String): String {
        // The column comes from Lang's declaration order: the first constant selects the first
        // argument, the second constant the second. Every call in this class lists its Portuguese
        // text first and its English text second. Reordering Lang's constants would therefore swap
        // the languages everywhere at once.
        val i = lang.ordinal
        // A Lang constant whose ordinal is past the last argument falls back to the first column.
        // For example, a third constant (ordinal 2) with the usual two arguments returns the first
        // variant. A call with no arguments at all would make first() throw
        // NoSuchElementException, so each call must pass at least one variant.
        return if (i >= 0 && i < values.size) values[i] else values.first()
    }

    /** Generic mixed-type picker for non-String values (icons, pairs…). */
    private fun <T> tx(vararg values: T): T {
        // Same selection as tr, but generic, so the columns can be any type. The voice-card
        // properties pass Pair<String, List<String>> values and get that type back without a cast.
        val i = lang.ordinal
        // Shares tr's fallback to the first column and its need for at least one argument.
        return if (i >= 0 && i < values.size) values[i] else values.first()
    }

    // ───────── General ─────────
    val inCatalog get() = tr("NO CATÁLOGO", "IN THE CATALOG")
    /**
     * Like every getter-backed property here, this one recomputes on each read: the vararg array
     * is rebuilt and the variant is selected again. The value is never stored in the instance.
     */
    val loadingSubtitle get() = tr("Preparando a maior coleção de filmes, séries e canais ao vivo", "Preparing the biggest collection of movies, series and live channels")
    /**
     * The ld* texts are loading-overlay lines; this one and ldChangingList further down carry no
     * progress value.
     */
    val ldUpdatingList get() = tr("Atualizando a lista do provedor", "Updating the provider list")
    val noNewsTopic get() = tr("Sem notícias neste tópico agora.", "No news in this topic right now.")
    val newsForYou get() = tr("✦  Para você", "✦  For you")
    val newsCustomize get() = tr("✦ Personalizar", "✦ Customize")
    val newsCustomizeTitle get() = tr("✦ PERSONALIZAR NOTÍCIAS", "✦ CUSTOMIZE NEWS")
    val newsFeedHint get() = tr("Escolha o que aparece no seu feed", "Pick what shows in your feed")
    val newsInterests get() = tr("INTERESSES", "INTERESTS")
    /**
     * The spaced middle dot is part of the text in both variants, so callers show it as one label.
     */
    val newsTeamSection get() = tr("TIME DO CORAÇÃO  ·  notícias do seu clube no feed", "FAVORITE TEAM  ·  your club's news in the feed")
    val saveCheck get() = tr("✓  Salvar", "✓  Save")
    val fullStorySource get() = tr("matéria completa no site da fonte", "full story on the source site")
    val tNow get() = tr("agora", "now")
    /**
     * Interpolation happens before tr runs, so both language variants are formatted and one is
     * discarded. For example, tMinAgo(5) builds the Portuguese and the English text with 5 in them
     * and returns only the current language's. No rounding or unit choice happens here; the caller
     * passes the minute count as it wants it shown.
     */
    fun tMinAgo(m: Int) = tr("há $m min", "$m min ago")
    fun tHourAgo(h: Int) = tr("há $h h", "$h h ago")
    fun tDayAgo(d: Int) = tr("há $d dias", "$d days ago")
    val enterYourList get() = tr("Adicione sua lista IPTV (Xtream Codes ou M3U)", "Add your IPTV list (Xtream Codes or M3U)")
    // Trial
    val trialFree get() = tr("🎁  Teste grátis por 7 dias", "🎁  7-day free trial")
    val accessDataAccount get() = tr("SEU APARELHO", "YOUR DEVICE")
    // Paywall
    val pwTitle get() = tr("Continue aproveitando o Aura Player", "Keep enjoying Aura Player")
    val pwSubtitle get() = tr("Seu teste grátis terminou. Escolha um plano para continuar assistindo.", "Your free trial has ended. Choose a plan to keep watching.")
    /**
     * pwPerYear and pwOneTime are bare unit phrases with no price placeholder, so any price has to
     * be placed next to them by the caller.
     */
    val pwPerYear get() = tr("por ano", "per year")
    val pwOneTime get() = tr("pagamento único", "one-time payment")
    val pwSubscribe get() = tr("Assinar", "Subscribe")
    val pwBuy get() = tr("Comprar", "Buy")
    val pwRestore get() = tr("Restaurar compra", "Restore purchase")
    val pwLoading get() = tr("Carregando planos…", "Loading plans…")
    val pwUnavailable get() = tr("Planos indisponíveis agora. Tente novamente em instantes.", "Plans unavailable right now. Please try again shortly.")
    val pwBestValue get() = tr("MELHOR ESCOLHA", "BEST VALUE")
    val unlock get() = tr("Desbloquear", "Unlock")
    /**
     * Upper-case badge text; badgeSeries further down is the mixed-case word for the same idea,
     * kept as a separate property.
     */
    val seriesBadge get() = tr("SÉRIE", "SERIES")
    /**
     * This has no singular branch; compare countChannels, which switches on n == 1.
     */
    fun episodesCount(n: Int) = tr("$n episódios", "$n episodes")
    /**
     * Takes the season as a String and inserts it verbatim, so episodesSeason("2") ends with
     * "SEASON 2" in English.
     */
    fun episodesSeason(s: String) = tr("EPISÓDIOS · TEMPORADA $s", "EPISODES · SEASON $s")
    val voiceAskTitle get() = tr("O que você pode pedir", "What you can ask")
    // Legal
    val legalAgree get() = tr("✓  Li e concordo", "✓  I read and agree")
    // Exit dialog
    val exit get() = tr("Sair", "Exit")
    val closeAppQ get() = tr("Deseja fechar o aplicativo?", "Close the app?")
    val exitAppTitle get() = tr("Sair do Aura Player?", "Exit Aura Player?")
    val legalTitle get() = tr("AVISO LEGAL E TERMO DE RESPONSABILIDADE", "LEGAL NOTICE & DISCLAIMER")
    val legalShort get() = tr("AVISO LEGAL", "LEGAL NOTICE")
    /**
     * Each variant is one constant literal whose paragraphs are separated by \n\n. A reader gets
     * the paragraph breaks as plain newlines inside a single string. Only the two-element argument
     * array is allocated per read.
     */
    val legalDisclaimer get() = tr(
        "O Aura Player é um aplicativo reprodutor de mídia (media player) desenvolvido e mantido por uma empresa de tecnologia. O Aura Player NÃO hospeda, NÃO armazena, NÃO fornece, NÃO agrega, NÃO indexa, NÃO transmite e NÃO comercializa qualquer conteúdo audiovisual, canal, filme, série, evento esportivo ou sinal de qualquer natureza.\n\nTodo e qualquer conteúdo acessível por meio deste aplicativo é fornecido, transmitido e controlado exclusivamente por terceiros — provedores de conteúdo, listas, servidores ou serviços — livremente configurados e inseridos pelo próprio usuário, sem qualquer participação, conhecimento, curadoria ou ingerência do Aura Player.\n\nO Aura Player não possui qualquer vínculo, relação comercial ou societária com os provedores de conteúdo eventualmente utilizados, e não detém controle sobre a origem, a legalidade, a titularidade, a disponibilidade ou a qualidade de tais conteúdos.\n\nO usuário é o único e exclusivo responsável pelas fontes, listas e credenciais que insere no aplicativo, bem como por assegurar que possui as devidas autorizações, licenças e direitos para acessar o respectivo conteúdo, comprometendo-se a utilizar o aplicativo em estrita conformidade com a legislação aplicável.\n\nQualquer utilização indevida, não autorizada ou ilícita do aplicativo, ou do conteúdo acessado por meio dele, é de responsabilidade exclusiva do provedor de conteúdo e/ou do usuário, eximindo-se o Aura Player de toda e qualquer responsabilidade civil, penal ou administrativa daí decorrente.\n\nAo prosseguir, o usuário declara que leu, compreendeu e concorda integralmente com este Aviso Legal, isentando o Aura Player de qualquer responsabilidade relacionada a conteúdo de terceiros.",
        "Aura Player is a media player application developed and maintained by a technology company. Aura Player does NOT host, NOT store, NOT provide, NOT aggregate, NOT index, NOT transmit and NOT sell any audiovisual content, channel, movie, series, sporting event or signal of any nature.\n\nAny and all content accessible through this application is provided, transmitted and controlled exclusively by third parties — content providers, lists, servers or services — freely configured and entered by the user, without any participation, knowledge, curation or interference by Aura Player.\n\nAura Player has no link, commercial or corporate relationship with the content providers eventually used, and holds no control over the origin, legality, ownership, availability or quality of such content.\n\nThe user is the sole and exclusive party responsible for the sources, lists and credentials entered into the application, as well as for ensuring they hold the proper authorizations, licenses and rights to access the respective content, undertaking to use the application in strict compliance with applicable law.\n\nAny improper, unauthorized or unlawful use of the application, or of the content accessed through it, is the sole responsibility of the content provider and/or the user, releasing Aura Player from any and all civil, criminal or administrative liability arising therefrom.\n\nBy proceeding, the user declares that they have read, understood and fully agree with this Legal Notice, releasing Aura Player from any liability related to third-party content."
    )
    // Schedule label
    val schedule get() = tr("AGENDAR", "SCHEDULE")
    val selectChannel get() = tr("Selecione um canal", "Select a channel")
    val liveNavHint get() = tr("← → escolher · OK confirmar · Voltar fecha", "← → choose · OK confirm · Back closes")
    val tapFieldHint get() = tr("Toque num campo para digitar no teclado ao lado.", "Tap a field to type on the keyboard beside it.")
    val errDownloadUpdate get() = tr("Falha ao baixar a atualização. Tente de novo.", "Failed to download the update. Try again.")
    /**
     * The backslash-escaped double quotes put literal quotation marks around the setting name in
     * both variants.
     */
    val errOpenInstaller get() = tr("Não foi possível abrir o instalador. Permita \"fontes desconhecidas\" para o Aura Player nas configurações do Android.", "Couldn't open the installer. Allow \"unknown sources\" for Aura Player in Android settings.")

    // Login fields
    val serverCodeField get() = tr("Código do servidor", "Server code")
    val serverDnsField get() = tr("DNS / URL do servidor", "Server DNS / URL")
    val passwordField get() = tr("Senha", "Password")
    val connectingTxt get() = tr("Conectando…", "Connecting…")
    val signIn get() = tr("Entrar", "Sign in")

    // Activation / login errors
    val errCantConnect get() = tr("Não foi possível conectar ao servidor agora.", "Couldn't connect to the server right now.")
    val errFillFields get() = tr("Preencha todos os campos.", "Fill in all fields.")
    val errInvalidCode get() = tr("Código inválido ou servidor não encontrado.", "Invalid code or server not found.")
    val errWrongLogin get() = tr("Usuário ou senha incorretos.", "Wrong username or password.")
    /**
     * This string, errCantConnect and errInvalidCode are separate messages. This class stores them
     * only; it holds no logic that chooses among them.
     */
    val errServerDown get() = tr("Servidor indisponível. Verifique a internet ou a DNS.", "Server unavailable. Check your internet or the DNS.")
    val errCantSaveList get() = tr("Não foi possível salvar a lista agora. Tente de novo.", "Couldn't save the list now. Try again.")
    /**
     * n is the list limit and appears in both variants; errListLimit(3) yields the message with 3
     * in it. listLimitN and listsHintN take the same kind of count.
     */
    fun errListLimit(n: Int) = tr("Limite de $n listas atingido. Remova uma lista em Configurações para adicionar outra.", "List limit ($n) reached. Remove a list in Settings to add another.")

    // Activation (device status) screen + trial banner
    val deviceBlocked get() = tr("Dispositivo bloqueado", "Device blocked")
    val trialEnded get() = tr("Seu período de teste terminou", "Your trial period ended")
    val blockedMsg get() = tr("Este dispositivo foi bloqueado. Fale com seu fornecedor.", "This device has been blocked. Contact your provider.")
    val activateMsg get() = tr("Para continuar assistindo, ative sua licença anual ou vitalícia.", "To keep watching, activate your annual or lifetime license.")
    val activateAtLbl get() = tr("ATIVE EM", "ACTIVATE AT")
    val enterDeviceCode get() = tr("Informe o código do seu aparelho:", "Enter your device code:")
    val alreadyActivated get() = tr("Já ativei — verificar", "Already activated — check")
    /**
     * Declared as a function with no parameters, so call sites need parentheses, unlike the
     * surrounding properties.
     */
    fun trialLastDay() = tr("Período de teste — último dia", "Free trial — last day")
    /**
     * d is inserted as given, and a d of 1 is not redirected to trialLastDay here. Choosing
     * between the two banners rests with the caller.
     */
    fun trialDaysBanner(d: Int) = tr("Período de teste — restam $d dias", "Free trial — $d days left")

    // Player overlays
    val signalUnstable get() = tr("Sinal instável — reconectando…", "Unstable signal — reconnecting…")
    /**
     * A shorter form of signalUnstable, with no reason given.
     */
    val reconnecting get() = tr("Reconectando…", "Reconnecting…")
    val okPausePlay get() = tr("OK: pausar/continuar", "OK: pause/play")
    /**
     * The braces are required: without them "$ss" would be parsed as a reference to a variable
     * named ss. nextEpisodeIn(10) reads "Next episode in 10s" in English.
     */
    fun nextEpisodeIn(s: Int) = tr("Próximo episódio em ${s}s", "Next episode in ${s}s")
    val nextEpisodeBtn get() = tr("▶ Próximo episódio", "▶ Next episode")
    val stillWatching get() = tr("Você ainda está assistindo?", "Are you still watching?")
    val anyoneThere get() = tr("Tem alguém aí? 😄", "Anyone there? 😄")
    // Reminders
    val startingNow get() = tr("está começando agora", "is starting now")
    fun startsInMin(m: Int) = tr("começa em $m min", "starts in $m min")
    val scheduledProgram get() = tr("Programa agendado", "Scheduled program")
    val watchNowRem get() = tr("Assistir Agora", "Watch Now")
    val chooseStream get() = tr("Escolha a transmissão", "Choose the stream")
    /**
     * n is only interpolated, so channelN(3) gives "Channel 3" with no zero padding.
     */
    fun channelN(n: Int) = tr("Canal $n", "Channel $n")
    /**
     * Same texts as liveBadgePlain below, but a separate property, so editing one does not change
     * the other.
     */
    val liveBadge get() = tr("AO VIVO", "LIVE")

    // Actor overlay
    val couldntLoadActor get() = tr("Não foi possível carregar o ator.", "Couldn't load the actor.")
    val actorRole get() = tr("Ator/Atriz", "Actor/Actress")
    /**
     * d is a ready-made String placed after a fixed prefix; no date formatting happens here.
     */
    fun bornPrefix(d: String) = tr("Nasc. $d", "Born $d")
    /**
     * The two spaces before the parenthesis are part of the literal in both variants.
     */
    fun availableInList(n: Int) = tr("Disponível na sua lista  ($n)", "Available in your list  ($n)")
    val filmography get() = tr("Filmografia", "Filmography")

    // Home featured badges
    val featuredSeries get() = tr("EM DESTAQUE · SÉRIE", "FEATURED · SERIES")
    val featuredMovie get() = tr("EM DESTAQUE · FILME", "FEATURED · MOVIE")

    // Voice hint, parental lock, search
    val phoneLow get() = tr("celular", "phone")
    val voiceTalkHint get() = tr("Fale no aplicativo de controle do celular — a ação acontece aqui na TV.", "Speak in the phone control app — the action happens here on the TV.")
    val adultCategory get() = tr("Categoria adulta", "Adult category")
    val requiresPin get() = tr("Requer PIN parental para desbloquear", "Requires the parental PIN to unlock")
    /**
     * Shown while searching is not yet ready; typeMin2 and noResultsFor cover the later states.
     */
    val preparingSearch get() = tr("Preparando busca…", "Preparing search…")
    val typeHere get() = tr("Digite…", "Type…")
    val spaceKey get() = tr("Espaço", "Space")
    val typeMin2 get() = tr("Digite ao menos 2 letras para buscar.", "Type at least 2 letters to search.")
    /**
     * The escaped quotes surround q, and q is inserted unchanged. noResultsFor("abc") reads: No
     * results for "abc".
     */
    fun noResultsFor(q: String) = tr("Nenhum resultado para \"$q\".", "No results for \"$q\".")
    val errLoadConfig get() = tr("Não foi possível carregar a configuração deste dispositivo.", "Couldn't load this device's configuration.")
    val errNoConfig get() = tr("Nenhuma lista IPTV configurada no painel para este dispositivo.", "No IPTV list configured in the panel for this device.")
    /**
     * favedPill carries a check mark prefix; faved further down is the plain word with the same
     * meaning.
     */
    val favedPill get() = tr("✓ Favoritado", "✓ Favorited")
    val save get() = tr("Salvar", "Save")
    val cancel get() = tr("Cancelar", "Cancel")
    val close get() = tr("Fechar", "Close")

    // ───────── Shared chrome ─────────
    val remove get() = tr("Remover", "Remove")
    val edit get() = tr("Editar", "Edit")
    val back get() = tr("Voltar", "Back")
    /**
     * Uses the single ellipsis character, as do connectingTxt and the other loading texts.
     */
    val loadingTxt get() = tr("Carregando…", "Loading…")
    val couldntLoad get() = tr("Não foi possível carregar.", "Couldn't load.")

    // Data-load overlay
    val ldLibrary get() = tr("Preparando sua biblioteca", "Preparing your library")
    /**
     * One overlay line per loading stage: live, movies, series, games, featured and kids. Each is
     * a fixed phrase with no count.
     */
    val ldLive get() = tr("Sintonizando a TV ao vivo", "Tuning live TV")
    val ldMovies get() = tr("Catalogando os filmes", "Cataloging movies")
    val ldSeries get() = tr("Catalogando as séries", "Cataloging series")
    val ldGames get() = tr("Preparando os jogos do dia", "Preparing today's games")
    val ldFeatured get() = tr("Separando os destaques", "Picking the highlights")
    val ldKids get() = tr("Separando o conteúdo infantil", "Picking kids content")
    val ldChangingList get() = tr("Trocando de lista", "Switching list")

    // Home screen labels
    val unitMovies get() = tr("FILMES", "MOVIES")
    val unitSeries get() = tr("SÉRIES", "SERIES")
    val secContinue get() = tr("CONTINUAR ASSISTINDO", "CONTINUE WATCHING")
    val secFeatured get() = tr("EM DESTAQUE", "FEATURED")
    val secFeaturedYou get() = tr("EM DESTAQUE PARA VOCÊ", "FEATURED FOR YOU")
    val secForKids get() = tr("PARA OS PEQUENOS", "FOR THE LITTLE ONES")
    val secGames get() = tr("JOGOS DO DIA", "TODAY'S GAMES")
    val dockLive get() = tr("TV ao Vivo", "Live TV")
    val dockLiveSub get() = tr("canais e jogos", "channels & games")
    val dockMovies get() = tr("Filmes", "Movies")
    val dockMoviesSub get() = tr("catálogo", "catalog")
    val dockSeries get() = tr("Séries", "Series")
    val dockNews get() = tr("Notícias", "News")
    val dockNewsSub get() = tr("para você", "for you")
    val dockSettings get() = tr("Ajustes", "Settings")
    val dockSettingsSub get() = tr("conta · PIN", "account · PIN")
    val dockReload get() = tr("Recarregar", "Reload")
    val dockReloadSub get() = tr("atualizar lista", "refresh list")
    /**
     * The count arrives as a String, so any number formatting, such as digit grouping, is done
     * before the call. The function only adds the unit word, as do titlesCount and seriesCount.
     */
    fun channelsCount(n: String) = tr("$n canais", "$n channels")
    fun titlesCount(n: String) = tr("$n títulos", "$n titles")
    fun seriesCount(n: String) = tr("$n séries", "$n series")
    /**
     * name is inserted unchanged; welcomeShort is the form without a name.
     */
    fun welcome(name: String) = tr("Bem-vindo, $name", "Welcome, $name")
    val welcomeShort get() = tr("Bem-vindo", "Welcome")

    // Profiles
    val whoWatching get() = tr("Quem está assistindo?", "Who's watching?")
    val profileSubtitle get() = tr("Cada perfil tem favoritos, continuar assistindo e controle parental próprios", "Each profile has its own favorites, continue watching and parental controls")
    val manageHint get() = tr("Selecione um perfil para editar ou excluir", "Select a profile to edit or delete")
    val manageProfiles get() = tr("Gerenciar perfis", "Manage profiles")
    val done get() = tr("Concluir", "Done")
    val general get() = tr("Geral", "General")
    val newProfile get() = tr("Novo perfil", "New profile")
    val editProfile get() = tr("Editar perfil", "Edit profile")
    val profileName get() = tr("Nome do perfil", "Profile name")
    val chooseAvatar get() = tr("Escolha um avatar", "Choose an avatar")
    val makeKids get() = tr("👶 Tornar Infantil", "👶 Make it Kids")
    val kidsActive get() = tr("👶 Infantil: ATIVO", "👶 Kids: ON")
    val deleteBtn get() = tr("🗑 Excluir", "🗑 Delete")
    val kidsHint get() = tr("Perfil infantil: conteúdo adulto sempre bloqueado e exige o PIN para sair.", "Kids profile: adult content always blocked and requires the PIN to exit.")
    val exitKidsTitle get() = tr("Sair do perfil infantil", "Exit kids profile")
    val switchProfile get() = tr("Trocar perfil", "Switch profile")
    val useBtn get() = tr("Usar", "Use")
    /**
     * Same texts as inUseLow further down, kept as a separate property.
     */
    val inUse get() = tr("em uso", "in use")
    val kidsProfile get() = tr("Perfil infantil", "Kids profile")
    val standardProfile get() = tr("Perfil padrão", "Default profile")
    /**
     * The limit of 5 exists only as literal text in both variants. Unlike errListLimit and
     * listLimitN, this takes no parameter, so changing the limit means editing both strings.
     */
    val profileLimit get() = tr("Limite de 5 perfis atingido.", "Limit of 5 profiles reached.")

    // Settings rail
    val secMyApp get() = tr("Meu App", "My App")
    /**
     * The Portuguese texts of this group match SettingsSection's labels. SettingsSection stores
     * its labels as fixed strings, though, so only these properties follow the selected language.
     */
    val secProfile get() = tr("Perfil", "Profile")
    val secAccount get() = tr("Conta IPTV", "IPTV Account")
    val secSecurity get() = tr("Segurança", "Security")
    val secVoice get() = tr("Controle de voz", "Voice control")

    // Settings panels
    val pMyApp get() = tr("MEU APLICATIVO — AURA PLAYER", "MY APP — AURA PLAYER")
    val pClientPage get() = tr("PÁGINA DO CLIENTE", "CLIENT PAGE")
    val pApplication get() = tr("APLICATIVO", "APPLICATION")
    val pProfileInUse get() = tr("PERFIL EM USO", "CURRENT PROFILE")
    val pProfiles get() = tr("PERFIS", "PROFILES")
    val pMyLists get() = tr("MINHAS LISTAS", "MY LISTS")
    val pProviderAccount get() = tr("CONTA NO PROVEDOR", "PROVIDER ACCOUNT")
    val pConnection get() = tr("CONEXÃO", "CONNECTION")
    val pSecurity get() = tr("SEGURANÇA", "SECURITY")
    val pParental get() = tr("CONTROLE PARENTAL", "PARENTAL CONTROLS")
    val pVoice get() = tr("CONTROLE DE VOZ (CELULAR)", "VOICE CONTROL (PHONE)")

    // Info labels
    val iDevice get() = tr("Dispositivo", "Device")
    val iPlan get() = tr("Plano", "Plan")
    val iStatus get() = tr("Status", "Status")
    val iExpiry get() = tr("Vencimento", "Expires")
    val iVersion get() = tr("Versão", "Version")
    val iType get() = tr("Tipo", "Type")
    val iConnections get() = tr("Conexões", "Connections")
    val iClientSince get() = tr("Cliente desde", "Client since")
    val iServer get() = tr("Servidor", "Server")
    val iConnType get() = tr("Tipo de conexão", "Connection type")
    val iUser get() = tr("Usuário", "Username")
    val iAddress get() = tr("Endereço", "Address")
    val iParentalPin get() = tr("PIN parental", "Parental PIN")

    // Settings buttons / labels
    val bLegal get() = tr("Aviso legal", "Legal notice")
    val bLogout get() = tr("Sair da conta", "Sign out")
    val bSwitchProfile get() = tr("Trocar perfil", "Switch profile")
    val bUse get() = tr("Usar", "Use")
    val bNewProfile get() = tr("➕  Novo perfil", "➕  New profile")
    val bActivate get() = tr("Ativar", "Activate")
    val bAddList get() = tr("➕  Adicionar lista", "➕  Add list")
    val bChangePin get() = tr("Alterar PIN", "Change PIN")
    val bManageBlocked get() = tr("Gerenciar categorias bloqueadas", "Manage blocked categories")
    val bDisconnect get() = tr("Desconectar", "Disconnect")

    // Settings panel hints
    val profilesPanelHint get() = tr("Cada perfil tem favoritos, continuar assistindo e controle parental próprios. Perfis infantis só abrem as categorias kids e pedem o PIN para sair.", "Each profile has its own favorites, continue watching and parental controls. Kids profiles only open kids categories and require the PIN to exit.")
    val parentalPanelHint get() = tr("Escolha quais categorias pedem PIN. As marcadas como adultas pelo provedor são OBRIGATÓRIAS (não dá pra liberar). Você pode bloquear outras à vontade.", "Choose which categories require the PIN. Those flagged as adult by the provider are MANDATORY (cannot be unlocked). You can block others freely.")

    // Category tabs
    val catSearch get() = tr("🔍  Buscar", "🔍  Search")
    val catContinue get() = tr("▶  Continuar assistindo", "▶  Continue watching")
    val catFavorites get() = tr("★  Favoritos", "★  Favorites")

    // Activate screen
    val accessData get() = tr("DADOS DE ACESSO", "ACCESS DATA")
    val codeLabel get() = tr("Código", "Code")
    /**
     * Lower-case, for use inline where a code will appear; generatingCode further down is the
     * sentence form.
     */
    val generatingLow get() = tr("gerando…", "generating…")
    val deviceCodeColon get() = tr("Código do aparelho:", "Device code:")
    val clientPageHint get() = tr("Escaneie para adicionar e gerenciar suas listas pelo celular.", "Scan to add and manage your lists from your phone.")

    // Plan and expiry labels
    val planManaged get() = tr("Gerenciado pelo provedor", "Managed by provider")
    val planServer get() = tr("Coberto pelo servidor", "Covered by server")
    /**
     * The trial length is written as the literal 7 here and in trialFree; it is not passed in.
     */
    val planTrial get() = tr("Teste (7 dias)", "Trial (7 days)")
    val planAnnual get() = tr("Anual", "Annual")
    val planLifetime get() = tr("Vitalício", "Lifetime")
    val expiryServer get() = tr("Sem vencimento (servidor)", "No expiry (server)")
    val expiryLifetime get() = tr("Vitalícia (sem vencimento)", "Lifetime (no expiry)")

    // Update banner
    val updateAvailablePrefix get() = tr("Atualização disponível: v", "Update available: v")
    /**
     * downloadingTxt is the text without a percentage, and downloadingPct is the form with one.
     */
    val downloadInstall get() = tr("Baixar e instalar", "Download & install")
    val downloadingTxt get() = tr("Baixando…", "Downloading…")
    /**
     * p is an Int, so any fraction has already been dropped. downloadingPct(42) reads
     * "Downloading… 42%" in English.
     */
    fun downloadingPct(p: Int) = tr("Baixando… $p%", "Downloading… $p%")

    // Profile tags
    val kidsTag get() = tr("👶 Infantil", "👶 Kids")
    val standardTag get() = tr("Padrão", "Default")
    val inUseLow get() = tr("em uso", "in use")

    // Saved lists
    fun listsHintN(n: Int) = tr("Salve até $n listas e alterne entre elas. Adicionar lista NÃO cria novo teste — o status (Ativo/Teste/Expirado) é único do seu aparelho.", "Save up to $n lists and switch between them. Adding a list does NOT start a new trial — the status (Active/Trial/Expired) is unique to your device.")
    val noListsYet get() = tr("Nenhuma lista salva ainda.", "No lists saved yet.")
    val inUseNow get() = tr("Em uso agora", "In use now")
    val tapActivate get() = tr("Toque em Ativar para usar", "Tap Activate to use")
    /**
     * Same count parameter as errListLimit, with shorter wording ending in a dash clause.
     */
    fun listLimitN(n: Int) = tr("Limite de $n listas atingido — remova uma para adicionar outra.", "List limit ($n) reached — remove one to add another.")
    val unlimited get() = tr("Ilimitado", "Unlimited")

    // Account panel
    val accountQueryFailed get() = tr("Não foi possível consultar a conta no provedor.", "Couldn't query the provider account.")
    val accountQuerying get() = tr("Consultando a conta…", "Querying account…")
    val managedXtream get() = tr("Gerenciada pelo provedor (Xtream)", "Managed by provider (Xtream)")
    /**
     * Two account-type labels, with the protocol name kept in parentheses in both languages.
     */
    val dnsDirect get() = tr("DNS direto (Xtream Codes)", "Direct DNS (Xtream Codes)")

    // Security + voice panels
    val securityHint get() = tr("Protege as categorias adultas. Pedido sempre que uma categoria bloqueada é aberta.", "Protects adult categories. Asked whenever a blocked category is opened.")
    val voicePanelHint get() = tr("Conecte o aplicativo de controle no celular escaneando um QR code — voz e ações direto neste Aura Player.", "Connect the control app on your phone by scanning a QR code — voice and actions right on this Aura Player.")
    val phone get() = tr("Celular", "Phone")
    val connectPhone get() = tr("Conectar celular", "Connect phone")
    val connectAnotherPhone get() = tr("Conectar outro celular", "Connect another phone")

    // PIN dialogs
    val newPinTitle get() = tr("Novo PIN", "New PIN")
    /**
     * "4 digits" is fixed in the text; this class does not set or check the PIN length.
     */
    val chooseNewPin get() = tr("Escolha o novo PIN de 4 dígitos", "Choose the new 4-digit PIN")
    val pinMismatchMsg get() = tr("Os PINs não conferiram — tente de novo", "PINs didn't match — try again")
    val confirmNewPin get() = tr("Confirmar novo PIN", "Confirm new PIN")
    val typePinAgain get() = tr("Digite o novo PIN mais uma vez", "Type the new PIN again")
    val pinChangedMsg get() = tr("✓  PIN alterado", "✓  PIN changed")

    // Confirm dialogs
    val logoutTitle get() = tr("Sair da conta?", "Sign out?")
    /**
     * Both variants state that saved lists are kept when the user signs out.
     */
    val logoutMsg get() = tr("Você volta para a tela de login e pode entrar com outra lista ou com uma já salva. Suas listas NÃO são apagadas.", "You'll go back to the login screen and can sign in with another list or one already saved. Your lists are NOT deleted.")
    val removeListTitle get() = tr("Remover lista?", "Remove list?")

    // Categories panel
    val parentalSubtitle get() = tr("Marque as categorias que devem pedir PIN. As do provedor são obrigatórias (🔒).", "Pick the categories that should require the PIN. Provider ones are mandatory (🔒).")
    /**
     * Filter labels for the categories panel; noBlockedHere and noCategories are the matching
     * empty states.
     */
    val filterAll get() = tr("Todas", "All")
    val filterBlocked get() = tr("Bloqueadas", "Blocked")
    val filterAdult get() = tr("🔞 Adultas", "🔞 Adult")
    val noBlockedHere get() = tr("Nenhuma categoria bloqueada aqui.", "No blocked categories here.")
    val noCategories get() = tr("Nenhuma categoria.", "No categories.")

    // Live tab labels
    val liveTabLbl get() = tr("📡  TV ao Vivo", "📡  Live TV")
    val moviesTabLbl get() = tr("🎬  Filmes", "🎬  Movies")

    // Pairing dialog
    val pairingHint get() = tr("No celular, abra o app de controle e escaneie o QR (ou digite o código).", "On your phone, open the control app and scan the QR (or type the code).")
    val generatingCode get() = tr("Gerando código…", "Generating code…")
    val pairingTitle get() = tr("Conectar controle de voz", "Connect voice control")
    val pairingFailed get() = tr("Não foi possível gerar o código agora. Verifique a internet e tente de novo.", "Couldn't generate the code now. Check your internet and try again.")

    // Status words
    val stActive get() = tr("Ativa", "Active")
    /**
     * The st* words use the Portuguese feminine form, while active, expiredM and blockedM use the
     * masculine form. English has one word for both, so choosing the right property matters only
     * for the Portuguese column.
     */
    val stExpired get() = tr("Expirada", "Expired")
    val stBanned get() = tr("Bloqueada", "Banned")
    val stDisabled get() = tr("Desativada", "Disabled")
    val active get() = tr("Ativo", "Active")
    val activeTrial get() = tr("Ativo · teste", "Active · trial")
    /**
     * The leading space lets the suffix be appended directly. For example, activeTrial followed by
     * daysLeftSuffix(3) reads "Active · trial (3 days left)".
     */
    fun daysLeftSuffix(n: Int) = tr(" ($n dias restantes)", " ($n days left)")
    val expiredM get() = tr("Expirado", "Expired")
    val blockedM get() = tr("Bloqueado", "Blocked")

    // EPG / details
    val emptyDash get() = tr("—", "—")
    /**
     * watchNow is the short button word; watchNowBig and resumeBig carry a play glyph and extra
     * spacing.
     */
    val watchNow get() = tr("Assistir", "Watch")
    val watchNowBig get() = tr("▶  Assistir agora", "▶  Watch now")
    /**
     * The play glyph and the two spaces after it are part of both variants.
     */
    val resumeBig get() = tr("▶  Retomar", "▶  Resume")
    val continueWatching get() = tr("Continuar Assistindo", "Continue Watching")
    val watchFromStart get() = tr("Assistir do início", "Watch from start")
    val resumeFromWhere get() = tr("Continuar de onde parou", "Resume where you left off")
    val faved get() = tr("Favoritado", "Favorited")
    val fav get() = tr("Favoritar", "Favorite")

    // Content details
    val backMovies get() = tr("❮ Filmes", "❮ Movies")
    /**
     * backMovies, backSeries and goHomeBtn embed their arrow or house glyph in the text itself.
     */
    val backSeries get() = tr("❮ Séries", "❮ Series")
    val goHomeBtn get() = tr("⌂ Início", "⌂ Home")
    val relatedInList get() = tr("Filmes Relacionados na sua lista", "Related in your list")
    val relatedBtn get() = tr("✦ Relacionadas", "✦ Related")
    val season get() = tr("Temporada", "Season")

    // Search
    val movies get() = tr("Filmes", "Movies")
    val series get() = tr("Séries", "Series")
    val searchMovies get() = tr("Buscar Filmes", "Search Movies")
    val searchSeries get() = tr("Buscar Séries", "Search Series")
    val voiceActive get() = tr("Voz ativa", "Voice on")
    val voiceCommand get() = tr("Comando de voz", "Voice control")
    val voiceConnected get() = tr("Voz conectada", "Voice connected")
    /**
     * p is only interpolated; continuePct(35) reads "Resume · 35%" in English.
     */
    fun continuePct(p: Int) = tr("Continuar · $p%", "Resume · $p%")
    val parentalTitle get() = tr("Controle parental", "Parental controls")
    val adultContent get() = tr("Conteúdo adulto", "Adult content")
    val enterPin get() = tr("Digite o PIN parental", "Enter the parental PIN")
    val wrongPin get() = tr("PIN incorreto", "Wrong PIN")

    // ───────── Home screen ─────────
    val goodMorning get() = tr("Bom dia", "Good morning")
    /**
     * This class holds only the three greeting texts and makes no choice by hour.
     */
    val goodAfternoon get() = tr("Boa tarde", "Good afternoon")
    val goodEvening get() = tr("Boa noite", "Good evening")
    fun pickSectionToStart(name: String) = tr("Escolha uma seção abaixo para começar a assistir $name.", "Pick a section below to start watching $name.")
    fun moreLiveNow(n: Int) = tr("e mais $n ao vivo agora", "and $n more live now")
    /**
     * "(es)" marks both number forms inside one text instead of branching on n the way
     * countChannels does. phonesCommands(1) and phonesCommands(2) therefore share the same
     * wording.
     */
    fun phonesCommands(n: Int) = tr("$n celular(es) · comandos", "$n phone(s) · commands")
    val notConnectedTap get() = tr("não conectado · toque", "not connected · tap")

    // ───────── Catchup grid + episodes modal ─────────
    fun episodeLabel(n: Int) = tr("EPISÓDIO $n", "EPISODE $n")
    /**
     * A check mark prefix is part of the text, as in favedPill.
     */
    val watchedTag get() = tr("✓ Assistido", "✓ Watched")

    // ───────── Settings rail ─────────
    val settingsTitle get() = tr("Configurações", "Settings")
    val pLanguage get() = tr("IDIOMA", "LANGUAGE")
    val language get() = tr("Idioma", "Language")
    val languageDesc get() = tr("Idioma da interface do app.", "App interface language.")

    // ───────── Voice cards (section title, sample phrases) ─────────
    val vcLive get() = tx(
        "📡  TV ao Vivo" to listOf("“Coloca na Globo”", "“Abrir TV ao vivo”", "“Que horas joga o Flamengo?”"),
        "📡  Live TV" to listOf("“Put on CNN”", "“Open live TV”", "“What time does the game start?”"))
    /**
     * tx infers Pair<String, List<String>>, so each voice card is a section title plus its sample
     * phrases. The lists are built again on every read, and tx does not require both language
     * variants to have the same number of phrases. The typographic quotes belong to the phrase
     * text.
     */
    val vcMovies get() = tx(
        "🎬  Filmes e Séries" to listOf("“Abrir filmes”", "“Procura o filme Matrix”", "“Abrir a série Round 6”"),
        "🎬  Movies & Series" to listOf("“Open movies”", "“Find the movie Matrix”", "“Open the series Squid Game”"))
    val vcSearch get() = tx(
        "🔎  Buscar" to listOf("“Busca filmes de terror”", "“Pesquisa Vingadores”"),
        "🔎  Search" to listOf("“Search horror movies”", "“Search Avengers”"))
    val vcGames get() = tx(
        "⚽  Jogos do dia" to listOf("“Quais os jogos de hoje?”", "“Coloca o jogo do Palmeiras”"),
        "⚽  Today's games" to listOf("“What games are on today?”", "“Put on the game”"))
    val vcShortcuts get() = tx(
        "⭐  Atalhos" to listOf("“Meus favoritos”", "“Continua de onde parei”"),
        "⭐  Shortcuts" to listOf("“My favorites”", "“Continue where I left off”"))
    val vcProfiles get() = tx(
        "👤  Perfis" to listOf("“Muda pro perfil infantil”", "“Troca pro perfil do João”"),
        "👤  Profiles" to listOf("“Switch to the kids profile”", "“Switch to John's profile”"))
    /**
     * The third entry in each list is plain text without quotation marks, unlike the phrases
     * before it.
     */
    val vcAssistant get() = tx(
        "💬  Assistente" to listOf("“Como está o tempo?”", "“Vai pra home”", "Perguntas em geral — a TV responde e fala"),
        "💬  Assistant" to listOf("“How's the weather?”", "“Go to home”", "General questions — the TV answers out loud"))

    // ───────── Guide / EPG rows ─────────
    val liveDot get() = tr("● AO VIVO", "● LIVE")
    val onAirDot get() = tr("● NO AR", "● ON AIR")
    /**
     * Empty state for a channel with no guide rows; noChannels and noFavChannel below cover empty
     * channel lists.
     */
    val noGuideEpg get() = tr("Sem guia (EPG) para este canal.", "No guide (EPG) for this channel.")

    // ───────── Row empty states ─────────
    val nothingWatchedYet get() = tr("Nada assistido ainda.", "Nothing watched yet.")
    val noFavChannel get() = tr("Nenhum canal favorito.", "No favorite channels.")
    val noChannels get() = tr("Sem canais.", "No channels.")
    /**
     * Both branches are evaluated for both languages before tr selects one. n == 1 gives "1
     * channel"; every other value takes the plural form, so 0 gives "0 channels" and -2 gives "-2
     * channels".
     */
    fun countChannels(n: Int) = tr(if (n == 1) "1 canal" else "$n canais", if (n == 1) "1 channel" else "$n channels")

    // ───────── Continue-watching card overlay ─────────
    val continueWhereLeft get() = tr("CONTINUE DE ONDE PAROU", "CONTINUE WHERE YOU LEFT OFF")
    /**
     * Identical to liveBadge; the two are kept as separate properties.
     */
    val liveBadgePlain get() = tr("AO VIVO", "LIVE")
    val badgeSeries get() = tr("Série", "Series")
    val badgeMovie get() = tr("Filme", "Movie")

    // ───────── VOD detail extras ─────────
    val seasonsHeader get() = tr("TEMPORADAS", "SEASONS")
    val relatedHeader get() = tr("✦ RELACIONADAS NA SUA LISTA", "✦ RELATED IN YOUR LIST")

    // ───────── Favorites empty / counters ─────────
    val nothingInProgress get() = tr("Nada em andamento.", "Nothing in progress.")
    val noFavYet get() = tr("Nenhum favorito ainda.", "No favorites yet.")
    val nothingInCategory get() = tr("Nada nesta categoria.", "Nothing in this category.")
    fun countMovies(n: Int) = tr(if (n == 1) "1 filme" else "$n filmes", if (n == 1) "1 movie" else "$n movies")
    /**
     * English "series" is the same in singular and plural, so only the number changes in that
     * column. countSeriesN(1) reads "1 series".
     */
    fun countSeriesN(n: Int) = tr(if (n == 1) "1 série" else "$n séries", if (n == 1) "1 series" else "$n series")

    // ───────── Status tags ─────────
    val startingTag get() = tr("A COMEÇAR", "STARTING")
    val endedTag get() = tr("ENCERRADO", "ENDED")
    val canceledTag get() = tr("CANCELADO", "CANCELED")
    val inProgressTag get() = tr("EM ANDAMENTO", "IN PROGRESS")
    val kidsProfileTag get() = tr("👶 Perfil infantil", "👶 Kids profile")
    /**
     * The leading spaced dot lets this be appended directly after an expiry label. expToday,
     * expTomorrow and expDaysLeft follow the same pattern.
     */
    val expExpiredFem get() = tr("  ·  vencida", "  ·  expired")
    /**
     * Only the texts live here; deciding whether the expiry is today or tomorrow happens outside
     * this class.
     */
    val expToday get() = tr("  ·  vence HOJE", "  ·  expires TODAY")
    val expTomorrow get() = tr("  ·  vence amanhã", "  ·  expires tomorrow")

    // ───────── Misc templates ─────────
    fun expDaysLeft(n: Int) = tr("  ·  faltam $n dias", "  ·  $n days left")
    /**
     * n is only interpolated; "(s)" marks both number forms without branching.
     */
    fun phonesConnectedFamily(n: Int) = tr("$n celular(es) conectado(s) — toda a família pode controlar este Aura Player.", "$n phone(s) connected — the whole family can control this Aura Player.")
    /**
     * label is wrapped in typographic quotes and inserted unchanged into both variants.
     */
    fun listWillBeRemoved(label: String) = tr("“$label” será removida. As outras listas continuam salvas.", "“$label” will be removed. Your other lists stay saved.")
    /**
     * Lower-case key caption; spaceKey above is the capitalised form of the same word.
     */
    val keySpace get() = tr("espaço", "space")
    val keyClear get() = tr("limpar", "clear")
    val pinCurrent get() = tr("PIN atual", "Current PIN")
    val enterAtPrefix get() = tr("Adicione sua lista em  ", "Add your list at  ")
    val okOpensDetail get() = tr("OK abre o detalhe   ·   VOLTAR fecha", "OK opens details   ·   BACK closes")
    val inListBadge get() = tr("NA LISTA", "IN LIST")
    /**
     * Short upper-case badge texts; inListBadge and nowBadge carry no count.
     */
    val nowBadge get() = tr("AGORA", "NOW")

    // ───────── Connection diagnostics ─────────
    val testConnection get() = tr("Testar conexão", "Test connection")
    val diagnosing get() = tr("Diagnosticando…", "Diagnosing…")
    val enablePrivateDns get() = tr("Ativar DNS privado", "Enable private DNS")
    /**
     * The text after the colon is the same in both variants, because it is what the user types,
     * not a translation.
     */
    val privateDnsTip get() = tr("No campo que abrir, digite:  one.one.one.one", "In the field that opens, type:  one.one.one.one")
    /**
     * The diag* texts are one message per diagnosis outcome; this class only stores them.
     */
    val diagOperatorDns get() = tr("Seu provedor de internet bloqueou o endereço (DNS). Ative o DNS privado para resolver.", "Your ISP blocked the address (DNS). Enable private DNS to fix it.")
    val diagIpBlock get() = tr("Servidor fora do ar ou IP bloqueado. Fale com o provedor da lista.", "Server down or IP blocked. Contact your list provider.")
    val diagGeo get() = tr("O servidor recusou por região. DNS privado não resolve — tente uma VPN.", "The server refused by region. Private DNS won't help — try a VPN.")
    /**
     * Same texts as errWrongLogin, kept as its own property, so editing one does not change the
     * other.
     */
    val diagAuth get() = tr("Usuário ou senha incorretos.", "Wrong username or password.")
    val diagNoInternet get() = tr("Sem internet no aparelho.", "No internet on the device.")
    val diagDomainDead get() = tr("O endereço do servidor saiu do ar (domínio sem registro no DNS). É problema do provedor da lista — peça o endereço/IP atualizado.", "The server address is offline (domain has no DNS record). It's the list provider's issue — ask them for the updated address/IP.")
    val diagOk get() = tr("Conexão OK.", "Connection OK.")
    /**
     * Text for when no diagnosis could be made.
     */
    val diagUnknown get() = tr("Não foi possível diagnosticar.", "Couldn't diagnose.")
}
