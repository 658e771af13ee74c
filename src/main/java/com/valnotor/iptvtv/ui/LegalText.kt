package com.valnotor.iptvtv.ui

/** Texto integral do aviso legal, em português. */
const val LEGAL_DISCLAIMER =
    "O Aura Player é um aplicativo reprodutor de mídia (media player) desenvolvido e mantido por uma empresa de tecnologia. " +
    "O Aura Player NÃO hospeda, NÃO armazena, NÃO fornece, NÃO agrega, NÃO indexa, NÃO transmite e NÃO comercializa qualquer conteúdo audiovisual, canal, filme, série, evento esportivo ou sinal de qualquer natureza.\n\n" +
    "Todo e qualquer conteúdo acessível por meio deste aplicativo é fornecido, transmitido e controlado exclusivamente por terceiros — provedores de conteúdo, listas, servidores ou serviços — livremente configurados e inseridos pelo próprio usuário, sem qualquer participação, conhecimento, curadoria ou ingerência do Aura Player.\n\n" +
    "O Aura Player não possui qualquer vínculo, relação comercial ou societária com os provedores de conteúdo eventualmente utilizados, e não detém controle sobre a origem, a legalidade, a titularidade, a disponibilidade ou a qualidade de tais conteúdos.\n\n" +
    "O usuário é o único e exclusivo responsável pelas fontes, listas e credenciais que insere no aplicativo, bem como por assegurar que possui as devidas autorizações, licenças e direitos para acessar o respectivo conteúdo, comprometendo-se a utilizar o aplicativo em estrita conformidade com a legislação aplicável.\n\n" +
    "Qualquer utilização indevida, não autorizada ou ilícita do aplicativo, ou do conteúdo acessado por meio dele, é de responsabilidade exclusiva do provedor de conteúdo e/ou do usuário, eximindo-se o Aura Player de toda e qualquer responsabilidade civil, penal ou administrativa daí decorrente.\n\n" +
    "Ao prosseguir, o usuário declara que leu, compreendeu e concorda integralmente com este Aviso Legal, isentando o Aura Player de qualquer responsabilidade relacionada a conteúdo de terceiros."

/** Versão em inglês do aviso legal. */
const val LEGAL_DISCLAIMER_EN =
    "Aura Player is a media player application developed and maintained by a technology company. " +
    "Aura Player does NOT host, NOT store, NOT provide, NOT aggregate, NOT index, NOT transmit and NOT sell any audiovisual content, channel, movie, series, sporting event or signal of any nature.\n\n" +
    "Any and all content accessible through this application is provided, transmitted and controlled exclusively by third parties — content providers, lists, servers or services — freely configured and entered by the user, without any participation, knowledge, curation or interference by Aura Player.\n\n" +
    "Aura Player has no link, commercial or corporate relationship with the content providers eventually used, and holds no control over the origin, legality, ownership, availability or quality of such content.\n\n" +
    "The user is the sole and exclusive party responsible for the sources, lists and credentials entered into the application, as well as for ensuring they hold the proper authorizations, licenses and rights to access the respective content, undertaking to use the application in strict compliance with applicable law.\n\n" +
    "Any improper, unauthorized or unlawful use of the application, or of the content accessed through it, is the sole responsibility of the content provider and/or the user, releasing Aura Player from any and all civil, criminal or administrative liability arising therefrom.\n\n" +
    "By proceeding, the user declares that they have read, understood and fully agree with this Legal Notice, releasing Aura Player from any liability related to third-party content."
